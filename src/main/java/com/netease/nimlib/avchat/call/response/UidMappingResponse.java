/*
 * Decodes the reply to a uid mapping query: a leading long followed by a map from account to uid.
 * Unlike CallInfoResponse, it reads the body without checking isSuccess.
 */
package com.netease.nimlib.avchat.call.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.Map;

/**
 * 响应回包
 */
@ProtocolInfo(serviceId = 9, commandId = "15")
public class UidMappingResponse extends ResponseData {
    private long timestamp;
    public Map<String, Long> uidMap;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        // Read first so that the map starts at the right position.
        this.timestamp = reader.readLong();
        ProtoMapReader uidMapReader = new ProtoMapReader();
        reader.read(uidMapReader);
        this.uidMap = uidMapReader.map;
        return null;
    }
}
