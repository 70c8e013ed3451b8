/*
 * Reads the new channel's id only when isSuccess() holds. On a failed reply, such as the 417 named
 * above, no body is read and channelId stays 0.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reply to create room. On success: long channelId. 417 when the room exists.
 */
@ProtocolInfo(serviceId = 9, commandId = "13")
public class CreateChannelResponse extends ResponseData {
    public long channelId;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            channelId = reader.readLong();
        }
        return reader;
    }
}
