/*
 * Packs a read receipt for one P2P session. The request layer reads the service and command ids
 * from it and sends what packRequest returns. The fields are fixed at construction, so one
 * instance describes one receipt.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

/**
 * Tells the server that the messages of a P2P session are read up to a time (service 7, command 4):
 * {2 session, 8 uuid of the last read message, 7 its time}. The other account gets {3 reader, 7 time}
 * pushed as command 5.
 */
public final class SendReceiptTask extends BaseRequest {
    public static final byte COMMAND_ID = 4;
    public static final byte PUSH_COMMAND_ID = 5;

    /**
     * Public, like time, so they can be read back once the request is built; uuid is only packed.
     */
    public final String sessionId;
    private final String uuid;
    public final long time;

    public SendReceiptTask(String sessionId, String uuid, long time) {
        this.sessionId = sessionId;
        this.uuid = uuid;
        this.time = time;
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
        // Writes one property map keyed by SendMessageTask's tags, so the receipt and the message
        // send share tag numbers.
        return new ProtoWriter().put(new ProtoMessageBuilder()
                .put(SendMessageTask.TAG_TO, sessionId)
                .put(SendMessageTask.TAG_UUID, uuid)
                .put(SendMessageTask.TAG_TIME, time));
    }
}
