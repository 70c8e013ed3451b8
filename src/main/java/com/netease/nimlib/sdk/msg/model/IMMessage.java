/*
 * The view of a message shared by sending, storing, queries and observers. Only the status and the
 * attachment status can be changed through it.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * A message of a session.
 */
public interface IMMessage extends Serializable {
    /**
     * MessageBuilder.createTextMessage sets it from a random UUID, while createEmptyMessage does
     * not set it.
     */
    String getUuid();

    /**
     * The other account of a P2P session, or the team's id.
     */
    String getSessionId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    MsgTypeEnum getMsgType();

    String getContent();

    /**
     * Milliseconds from the local clock for messages built by createTextMessage; the anchor time
     * given to createEmptyMessage.
     */
    long getTime();

    /**
     * The text that a push of this message shows, or null.
     */
    String getPushContent();

    MemberPushOption getMemberPushOption();

    MsgDirectionEnum getDirect();

    MsgStatusEnum getStatus();

    void setStatus(MsgStatusEnum status);

    MsgAttachment getAttachment();

    /**
     * Where the attachment's file stands.
     */
    AttachStatusEnum getAttachStatus();

    void setAttachStatus(AttachStatusEnum status);
}
