/*
 * Holds one recent-session entry as plain fields, and the getters expose them through the
 * RecentContact interface. Code in this package assigns the public and package-private fields
 * directly. Outside callers can change only the message status, tag and extension. No getter or
 * setter checks or converts a value.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Map;

/**
 * A row of lstmsg with the fields of its latest message.
 */
public class RecentContactImpl implements RecentContact {
    public String contactId;
    public SessionTypeEnum sessionType;
    public long time;
    public int unreadCount;
    /**
     * The latest message's fields are package-private: code in this package fills them, and others
     * can only read them through the getters.
     */
    String recentMessageId;
    String fromAccount;
    String content;
    MsgTypeEnum msgType;
    MsgStatusEnum msgStatus;
    /**
     * The tag is private and reachable only through getTag and setTag.
     */
    private long tag;
    /**
     * The same map reference is stored and returned; setExtension and getExtension make no copy.
     */
    private Map<String, Object> extension;

    @Override
    public String getContactId() {
        return contactId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public String getRecentMessageId() {
        return recentMessageId;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public MsgStatusEnum getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MsgStatusEnum msgStatus) {
        this.msgStatus = msgStatus;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public long getTag() {
        return tag;
    }

    @Override
    public void setTag(long tag) {
        this.tag = tag;
    }

    @Override
    public Map<String, Object> getExtension() {
        return extension;
    }

    @Override
    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
