/*
 * Sends a list of ids, written with ProtoUtil.writeList, as the body of an acknowledgement whose
 * service and command ids are plain fields. Both must be set before getHeader first runs, because
 * the base class caches the header it builds from them.
 */
package com.netease.nimlib.biz.request.common;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.List;

/**
 * Acknowledges synced items by id, on the service and command the caller sets.
 */
public final class SyncAckRequest extends BaseRequest {
    public byte serviceId;
    public byte commandId;
    public List<Long> ids;

    @Override
    public final byte getServiceId() {
        return serviceId;
    }

    @Override
    public final byte getCommandId() {
        return commandId;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter writer = new ProtoWriter();
        ProtoUtil.writeList(writer, ids);
        return writer;
    }
}
