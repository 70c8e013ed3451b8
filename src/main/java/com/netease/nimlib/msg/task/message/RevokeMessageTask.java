/*
 * Wraps the message to revoke and packs it with SendMessageTask.pack, the same map a send uses. On
 * a successful reply, MsgResponseHandler reads message back to delete its local copy.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.message.IMMessageImpl;

/**
 * Revokes a sent message (service 7, command 8): the message's property map (see SendMessageTask).
 * The server drops it from the history and pushes the map to the receivers as command 9.
 */
public final class RevokeMessageTask extends BaseRequest {
    public static final byte COMMAND_ID = 8;
    public static final byte PUSH_COMMAND_ID = 9;

    /**
     * Read back by MsgResponseHandler once the reply succeeds.
     */
    public final IMMessageImpl message;

    public RevokeMessageTask(IMMessageImpl message) {
        this.message = message;
    }

    @Override
    public byte getServiceId() {
        return SendMessageTask.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public ProtoWriter packRequest() {
        // Unlike a send, no TAG_FROM_HASH is added.
        return new ProtoWriter().put(SendMessageTask.pack(message));
    }
}
