/*
 * A request whose whole body is a notification map prepared in advance. MsgResponseHandler ignores
 * the reply to command 6 and turns pushes of command 7 into CustomNotification objects.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

/**
 * Sends a custom notification (service 7, command 6); the receivers get it, with 3 the sender and
 * 4 the server's time added, pushed as command 7.
 */
public final class CustomNotificationTask extends BaseRequest {
    public static final byte COMMAND_ID = 6;
    public static final byte PUSH_COMMAND_ID = 7;

    /**
     * The notification's property map, as sendCustomNotification builds it.
     */
    public ProtoMessageBuilder body;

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
        // body must be set before packing. It is written as given, with no fields added.
        return new ProtoWriter().put(body);
    }
}
