package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.List;

public final class UidMappingQueryRequest extends BaseRequest {
    private final List<Long> uids;
    private final String account;

    public UidMappingQueryRequest(String account, List<Long> uids) {
        this.uids = uids;
        this.account = account;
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
        // The account goes first, then the uid list. Both references are final and fixed at
        // construction.
        ProtoWriter os = new ProtoWriter();
        os.put(this.account);
        ProtoUtil.writeList(os, this.uids);
        return os;
    }
}
