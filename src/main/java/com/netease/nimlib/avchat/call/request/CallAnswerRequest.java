/*
 * Wraps a callee's answer to a call as a request for service 9, command 4. packRequest writes the
 * account, the chat id, the chat type and the accept flag in that order.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

public final class CallAnswerRequest extends BaseRequest {
    private String account;
    private boolean accept;
    private byte chatType;
    private long chatId;

    public CallAnswerRequest(String account, byte chatType, long chatId, boolean accept) {
        this.account = account;
        this.chatType = chatType;
        this.chatId = chatId;
        this.accept = accept;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 4;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        // The wire order differs from the constructor order: the chat id goes before the chat
        // type.
        os.put(this.account);
        os.put(this.chatId);
        os.put(this.chatType);
        os.put(this.accept);
        return os;
    }
}
