/*
 * One recent-contact entry: the session key (contact id and session type), a summary of its latest
 * message, its unread count, and two values the app owns, tag and extension, which
 * MsgService.updateRecent stores once they are set here.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;

/**
 * A session in the recent-contact list, with its latest message.
 */
public interface RecentContact {
    /**
     * The other account of a P2P session, or the team's id.
     */
    String getContactId();

    SessionTypeEnum getSessionType();

    /**
     * The uuid of the session's latest message.
     */
    String getRecentMessageId();

    String getFromAccount();

    /**
     * The content of the latest message; null once the session's messages are deleted.
     */
    String getContent();

    MsgTypeEnum getMsgType();

    MsgStatusEnum getMsgStatus();

    long getTime();

    int getUnreadCount();

    long getTag();

    void setTag(long tag);

    /**
     * After changing the map, set it back and call MsgService.updateRecent so the change is
     * stored.
     */
    Map<String, Object> getExtension();

    void setExtension(Map<String, Object> extension);
}
