/*
 * Decodes the reply to a keep-calling request. On success it reads the list of callees still not
 * reached into accounts; on failure it reads nothing, so accounts stays null.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.List;

/**
 * Reply to RtsKeepCallingRequest. On success: {@code list account}, the callees still not reached.
 */
@ProtocolInfo(serviceId = 10, commandId = "10")
public class RtsKeepCallingResponse extends ResponseData {
    public List<String> accounts;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            accounts = ProtoUtil.readStringList(reader);
        }
        return reader;
    }
}
