/*
 * Public mutable flags for pushing a custom notification: enablePush and enableUnreadCount start
 * true, and enablePushNick starts false.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * How a custom notification is pushed to an offline receiver.
 */
public class CustomNotificationConfig implements Serializable {
    public boolean enablePush = true;

    /**
     * Whether the push shows the sender's nick.
     */
    public boolean enablePushNick;

    /**
     * Whether the push counts in the receiver's unread badge.
     */
    public boolean enableUnreadCount = true;
}
