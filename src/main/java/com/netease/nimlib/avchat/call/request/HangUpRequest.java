/*
 * Ends a call for service 9, command 6. The whole body is the call's chat id, written as one long,
 * and AVChatServiceImpl.hangUp also updates the cached call record.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

public final class HangUpRequest extends BaseRequest {
    private long chatId;

    public HangUpRequest(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 6;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        os.put(this.chatId);
        return os;
    }
}
