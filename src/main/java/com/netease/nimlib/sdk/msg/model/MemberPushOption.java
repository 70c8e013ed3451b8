/*
 * Two read-only settings for forced push of a team message: the forcePush flag and the list of
 * target accounts.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;
import java.util.List;

/**
 * Pushes a team message to chosen members even when their notifications are off.
 */
public class MemberPushOption implements Serializable {
    /**
     * There are no setters here, so a fresh instance keeps false and null and has forcePush off.
     */
    private boolean forcePush;
    private List<String> forcePushList;

    public boolean isForcePush() {
        return forcePush;
    }

    /**
     * The accounts to push to; null or empty pushes to every member.
     */
    public List<String> getForcePushList() {
        return forcePushList;
    }
}
