/*
 * Sends one control command byte for an existing call, identified by its chat id, as service 9,
 * command 8. AVChatServiceImpl.sendControlCommand builds it from the command's value.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

public final class ControlCommandRequest extends BaseRequest {
    private long chatId;
    private byte command;

    public ControlCommandRequest(long chatId, byte command) {
        this.chatId = chatId;
        this.command = command;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 8;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        // The chat id goes first and the command byte second; a reader must take them in this
        // order.
        os.put(this.chatId);
        os.put(this.command);
        return os;
    }
}
