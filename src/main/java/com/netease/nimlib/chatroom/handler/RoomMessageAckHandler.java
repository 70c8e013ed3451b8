/*
 * Completes a sent chat room message when its ack arrives. It takes the message from the MsgTask
 * attached to the original request and sets it to success or fail. On success it copies in the
 * fields the server assigned. It then persists the message, drops its attachment registry entry
 * and fires the task callback with the response code. An ack whose request has no MsgTask
 * invocation changes nothing.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.chatroom.MessagePersister;
import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.chatroom.response.RoomMessageAckResponse;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.MessageAttachmentRegistry;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.task.MsgTask;

/**
 * 聊天室消息ack
 */
public final class RoomMessageAckHandler extends RoomResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        RoomMessageAckResponse ackResponse = (RoomMessageAckResponse) response;

        BaseRequest requestData = getRequest(response);
        ChatRoomMessage message = null;
        MsgTask msgTask = null;
        if (requestData != null && requestData.invocation != null && requestData.invocation instanceof MsgTask) {
            msgTask = (MsgTask) requestData.invocation;
            // Only the first message in the task packet is taken, so the ack applies to that one
            // message.
            message = (ChatRoomMessage) msgTask.packet.messages[0];
            Logger.i("room_core", "send room message ack: " + "[" + message.getSessionId() + " " + message.getUuid() + "]");
        }

        if (message != null) {
            // The status is set for both outcomes, so a failed ack still persists the message,
            // marked as fail.
            message.setStatus(response.isSuccess() ? MsgStatusEnum.success : MsgStatusEnum.fail);
            if (response.isSuccess()) {
                // 回填服务端返回的字段
                ProtoMessageBuilder mb = ackResponse.message;
                // serverId
                message.serverId = mb.getLong(20);
                // fromAccount
                message.setFromAccount(mb.getString(21));
                // fromNick
                message.fromNick = mb.getString(22);
            }

            // 入库
            MessagePersister.persist(message);
            // The attachment registry entry is removed after persisting, whichever way the ack
            // went.
            MessageAttachmentRegistry.getInstance().remove(message.getUuid());

            // 移除超时回调: the caller hears of the ack once the message is filled in and kept.
            msgTask.removeCallback(response.getResponseCode()).cancel();
        }
    }
}
