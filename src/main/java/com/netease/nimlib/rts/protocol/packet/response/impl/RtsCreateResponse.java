/*
 * Decodes the reply that sets up a session channel into a new ChatInfo, and RtsJoinResponse reuses
 * this parsing for its own push. Nothing is read on failure, so info stays null. On success the
 * fields are read strictly in wire order, and each tunnel entry is added to both tunTypes and
 * tunInfos under the same type.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.rts.ChatInfo;
import com.netease.nimlib.rts.net.protocol.response.model.TunInfo;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;

/**
 * Reply to RtsStartRequest. On success, the channel:
 * {@code long channelId | long uid | map account->uid | list keepCallingAccount | u32 count |
 * (int tunType | TunInfo)... | string extendConfig}.
 */
@ProtocolInfo(serviceId = 10, commandId = "1")
public class RtsCreateResponse extends ResponseData {
    public ChatInfo info;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            info = new ChatInfo();
            info.channelId = reader.readLong();
            info.uid = reader.readLong();
            ProtoMapReader uids = new ProtoMapReader();
            reader.read(uids);
            info.accountUidMap = uids.map;
            info.keepCallingAccounts = ProtoUtil.readStringList(reader);
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                // The wire int is used as the enum's ordinal, so it must lie within
                // RTSTunType.values(). For example, with tun types 0 and 2, count is 2 and the
                // loop reads two type-and-TunInfo pairs.
                RTSTunType type = RTSTunType.values()[reader.readInt()];
                TunInfo tunInfo = new TunInfo();
                reader.read(tunInfo);
                info.tunTypes.add(type);
                info.tunInfos.put(type, tunInfo);
            }
            info.extendConfig = reader.readString("utf-8");
        }
        return reader;
    }
}
