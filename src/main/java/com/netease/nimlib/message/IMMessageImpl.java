/*
 * Holds one message in memory, which MessageDao maps to and from msghistory: uuid to uuid,
 * sessionId to id, fromAccount to fromid, attachStatus to status2, and dbId to messageid. A new
 * instance starts as an outgoing message in sending status with the default attach status. time,
 * dbId, serverId and localExt are public fields that the DAO and the converters set or read
 * directly.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MemberPushOption;

/**
 * The SDK's message.
 */
public class IMMessageImpl implements IMMessage {
    /**
     * The key every other structure uses: the registry's sets, the message cache, and the row
     * lookup before an insert or update.
     */
    private String uuid;
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private MsgTypeEnum msgType;
    private String content;
    /**
     * Public because there is no setter. readMessages assigns it, and buildLocalRecent and
     * queryHistory compare it to order a session's messages.
     */
    public long time;
    private String pushContent;
    private MemberPushOption memberPushOption;
    /**
     * New messages start as outgoing and sending; readMessages overwrites both the direction and
     * the status from the stored row.
     */
    private MsgDirectionEnum direct = MsgDirectionEnum.Out;
    private MsgStatusEnum status = MsgStatusEnum.sending;
    /**
     * Parsed from the attach column by the registry's parsers when read back. It is null when the
     * row has no attach text or no parser serves the type.
     */
    private MsgAttachment attachment;
    /**
     * Stored in the status2 column, separate from the send status.
     */
    private AttachStatusEnum attachStatus = AttachStatusEnum.def;

    /**
     * The row id in msghistory; 0 while the message is not stored.
     */
    public long dbId;

    /**
     * The server's id of the message; 0 until the server has it.
     */
    public long serverId;

    /**
     * The local extension as JSON; it stays on this device.
     */
    public String localExt;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    @Override
    public MemberPushOption getMemberPushOption() {
        return memberPushOption;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        return direct;
    }

    public void setDirect(MsgDirectionEnum direct) {
        this.direct = direct;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public AttachStatusEnum getAttachStatus() {
        return attachStatus;
    }

    @Override
    public void setAttachStatus(AttachStatusEnum attachStatus) {
        this.attachStatus = attachStatus;
    }
}
