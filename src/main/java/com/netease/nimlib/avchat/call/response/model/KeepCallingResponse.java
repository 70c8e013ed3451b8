/*
 * Reads the callees still being called from a keep-calling reply, using ProtoUtil.readStringList.
 * On failure result stays null, so a failed reply can be told apart from an empty list.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.List;

/**
 * Reply to the keep-calling notify. On success: list of the callees still being called (strings).
 */
@ProtocolInfo(serviceId = 9, commandId = "3")
public class KeepCallingResponse extends ResponseData {
    public List<String> result;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            result = ProtoUtil.readStringList(reader);
        }
        return reader;
    }
}
