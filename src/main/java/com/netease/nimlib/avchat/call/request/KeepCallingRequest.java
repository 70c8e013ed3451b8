/*
 * Sends a notification again for an ongoing call. The body is the chat type, then the list of
 * member accounts, then the chat id, sent by AVChatServiceImpl.sendKeepCallingNotifyToIOS with the
 * session's uids list.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.List;

public final class KeepCallingRequest extends BaseRequest {
    private long chatId;
    private byte chatType;
    private List<String> members;

    public KeepCallingRequest(List<String> members, byte chatType, long chatId) {
        this.chatType = chatType;
        this.members = members;
        this.chatId = chatId;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 3;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        // The wire order (type, members, id) differs from the constructor's order (members, type,
        // id).
        os.put(this.chatType);
        ProtoUtil.writeList(os, this.members);
        os.put(this.chatId);
        return os;
    }
}
