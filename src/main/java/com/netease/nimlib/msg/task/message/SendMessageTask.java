/*
 * Converts messages to and from the service's property-map form, and sends one message as a
 * request. RevokeMessageTask reuses pack. MsgResponseHandler uses unpack for message pushes,
 * history items and revoke pushes. The send request adds an optional fromHash to the packed map.
 * unpack decides the direction and the session by comparing the sender with the logged-in account.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageAttachmentRegistry;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Sends a message (service 7, command 1). A message travels as a property map with the TAG_
 * fields below; the server's ack carries TAG_SERVER_ID and TAG_TIME, and the receivers get the
 * same map, with those and TAG_FROM filled, pushed as command 2. Service 7 carries the messages
 * and notifications; its commands are declared on the tasks that send them and on MsgResponse.
 */
public final class SendMessageTask extends BaseRequest {
    /**
     * Shared by every service-7 task in this package.
     */
    public static final byte SERVICE_ID = 7;
    public static final byte COMMAND_ID = 1;
    public static final byte PUSH_COMMAND_ID = 2;

    public static final int TAG_SESSION_TYPE = 1;
    public static final int TAG_TO = 2;
    public static final int TAG_FROM = 3;
    public static final int TAG_MSG_TYPE = 4;
    public static final int TAG_CONTENT = 5;
    public static final int TAG_ATTACH = 6;
    public static final int TAG_TIME = 7;
    public static final int TAG_UUID = 8;
    public static final int TAG_SERVER_ID = 9;
    public static final int TAG_PUSH_CONTENT = 10;
    public static final int TAG_FROM_HASH = 11;

    /**
     * MsgResponseHandler reads this back to store the server id and time from the ack.
     */
    public final IMMessageImpl message;
    /**
     * -1 means no hash; any other value is sent under TAG_FROM_HASH.
     */
    private final long fromHash;

    public SendMessageTask(IMMessageImpl message, long fromHash) {
        this.message = message;
        this.fromHash = fromHash;
    }

    @Override
    public byte getServiceId() {
        return SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public ProtoWriter packRequest() {
        ProtoMessageBuilder properties = pack(message);
        // With -1 the tag is left out of the map entirely, rather than sent with a marker value.
        if (fromHash != -1) {
            properties.put(TAG_FROM_HASH, fromHash);
        }
        return new ProtoWriter().put(properties);
    }

    public static ProtoMessageBuilder pack(IMMessageImpl msg) {
        // serverId and time are sent as the message holds them; for a new message these are its
        // local values until the ack overwrites them.
        ProtoMessageBuilder properties = new ProtoMessageBuilder()
                .put(TAG_SESSION_TYPE, msg.getSessionType().getValue())
                .put(TAG_TO, msg.getSessionId())
                .put(TAG_FROM, msg.getFromAccount())
                .put(TAG_MSG_TYPE, msg.getMsgType().getValue())
                .put(TAG_CONTENT, msg.getContent())
                .put(TAG_TIME, msg.getTime())
                .put(TAG_UUID, msg.getUuid())
                .put(TAG_SERVER_ID, msg.serverId)
                .put(TAG_PUSH_CONTENT, msg.getPushContent());
        // A message without an attachment sends no TAG_ATTACH.
        if (msg.getAttachment() != null) {
            properties.put(TAG_ATTACH, msg.getAttachment().toJson(true));
        }
        return properties;
    }

    /**
     * The message of a map from the server, as this account sees it: a P2P message from another
     * account belongs to the session with that account and is incoming.
     */
    public static IMMessageImpl unpack(ProtoMessageBuilder properties) {
        IMMessageImpl msg = new IMMessageImpl();
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(properties.getInteger(TAG_SESSION_TYPE));
        String from = properties.getString(TAG_FROM);
        // Any sender other than the logged-in account makes the message incoming.
        boolean incoming = !from.equals(NimClient.getAccount());
        msg.setSessionType(sessionType);
        msg.setFromAccount(from);
        // For a P2P message from account A to this account, TAG_TO names this account, so the
        // session becomes A. A message this account sent from another client keeps TAG_TO. Team
        // messages always keep TAG_TO.
        msg.setSessionId(incoming && sessionType == SessionTypeEnum.P2P ? from : properties.getString(TAG_TO));
        msg.setDirect(incoming ? MsgDirectionEnum.In : MsgDirectionEnum.Out);
        // Everything unpacked from the server is marked success.
        msg.setStatus(MsgStatusEnum.success);
        msg.setMsgType(MsgTypeEnum.typeOfValue(properties.getInteger(TAG_MSG_TYPE)));
        msg.setContent(properties.getString(TAG_CONTENT));
        msg.setUuid(properties.getString(TAG_UUID));
        msg.serverId = properties.getLong(TAG_SERVER_ID);
        msg.time = properties.getLong(TAG_TIME);
        msg.setPushContent(properties.getString(TAG_PUSH_CONTENT));
        // The message type is set earlier because its value picks the parser for the raw
        // TAG_ATTACH string.
        msg.setAttachment(MessageAttachmentRegistry.getInstance().parsers.parse(
                msg.getMsgType().getValue(), properties.getString(TAG_ATTACH)));
        return msg;
    }
}
