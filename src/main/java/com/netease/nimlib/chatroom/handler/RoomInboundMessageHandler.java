/*
 * Converts one inbound room message into an incoming IMMessageImpl and records its uuid for
 * deduplication. It then processes a copy through MessageConverter and passes the originals to the
 * room's message batcher. Responses of any other type are ignored.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.chatroom.ChatRoomManager;
import com.netease.nimlib.chatroom.MessageConverter;
import com.netease.nimlib.chatroom.response.RoomInboundMessageResponse;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室消息(入站处理)
 */
public final class RoomInboundMessageHandler extends RoomResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        if (response instanceof RoomInboundMessageResponse) {
            // 消息转换
            List<ProtoMessageBuilder> builders = new ArrayList<>();
            builders.add(((RoomInboundMessageResponse) response).message);
            List<IMMessageImpl> origins = new ArrayList<>();
            for (ProtoMessageBuilder mb : builders) {
                IMMessageImpl item = MessageConverter.toIMMessage(mb, true);
                if (item != null) {
                    item.setDirect(MsgDirectionEnum.In);
                    origins.add(item);
                }
            }

            String roomId = response.request.roomId;

            // 去重维护
            ChatRoomManager.Holder.INSTANCE.getMessageBatcher(roomId).recordUuids(origins);

            // 入库
            List<IMMessageImpl> clone = new ArrayList<>();
            clone.addAll(origins);
            MessageConverter.processMessages(clone);

            // 对消息缓冲处理，入缓冲队列
            ChatRoomManager.Holder.INSTANCE.getMessageBatcher(roomId).flushMessages(origins);
        }
    }
}
