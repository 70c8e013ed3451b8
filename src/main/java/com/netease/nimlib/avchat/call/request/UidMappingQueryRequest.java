/*
 * Packs a service 9, command 16 request carrying a channel name and a list of uids;
 * queryUserAccountUidMapping in AVChatServiceImpl builds it, sets its invocation and sends it.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.List;

public final class UidMappingQueryRequest extends BaseRequest {
    private final List<Long> uids;
    private final String channelName;

    public UidMappingQueryRequest(String channelName, List<Long> uids) {
        // The caller's list is kept by reference, so changes made to it before packRequest runs
        // appear in the packed request.
        this.uids = uids;
        this.channelName = channelName;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 16;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        // The channel name goes first, then the uid list. Both references are final and fixed at
        // construction.
        ProtoWriter os = new ProtoWriter();
        os.put(this.channelName);
        ProtoUtil.writeList(os, this.uids);
        return os;
    }
}
