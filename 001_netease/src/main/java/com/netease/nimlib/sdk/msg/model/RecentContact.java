package com.netease.nimlib.sdk.msg.model;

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

    long getTag();

    Map<String, Object> getExtension();
}
