/*
 * Names the status-bar notifications the SDK posts; each tag is used with id 0 for notify and
 * cancel, and each also carries a numeric code.
 */
package com.netease.nimlib.notification;

/**
 * 通知ID定义
 */
public enum  NotificationId {

    MESSAGE("MESSAGE", 1), ADD_BUDDY("ADD_BUDDY", 2);
    String tag;
    int code;

    NotificationId(String tag, int code) {
        this.tag = tag;
        this.code = code;
    }

    /**
     * Both arrays are separate results of values() and list the constants in declaration order.
     */
    public final static NotificationId allValues[] = values();
    public final static NotificationId valuesCopy[] = values();

}
