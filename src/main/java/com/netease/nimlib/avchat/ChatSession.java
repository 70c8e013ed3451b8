/*
 * Holds one call or room session as mutable public fields and exposes the chat id, peer account
 * and type through AVChatData. The constructors fill only the chat id, account and type, plus the
 * timetag. The uid, the configurations, the uid map, the notify option and the device list keep
 * their defaults, 0 or null, until they are set directly.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;
import java.util.Map;

/**
 * A call or room session as the server gave it: ids, the peer, this client's media uid, the
 * accounts' media uids and the media configuration (JSON read by RtcConfigParser).
 */
public class ChatSession implements AVChatData {
    public long chatId;
    public AVChatType chatType;
    public String account;
    public String channelName;
    public long timetag;
    /**
     * This client's uid in the media channel.
     */
    public long uid;
    public String channelConfig;
    public String callConfig;
    public String serverInfo;
    /**
     * Maps each account in the session to its uid in the media channel.
     */
    public Map<String, Long> accountUidMap;
    public AVChatNotifyOption notifyOption;
    /**
     * The callees' devices still being called, for the keep-calling notify.
     */
    public List<String> uids;

    /**
     * Leaves every field at its default: chatId and uid 0, all references null.
     */
    public ChatSession() {
    }

    public ChatSession(long chatId, String account, AVChatType chatType) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
    }

    public ChatSession(long chatId, String account, AVChatType chatType, long timetag) {
        this(chatId, account, chatType);
        this.timetag = timetag;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public AVChatType getChatType() {
        return chatType;
    }

    @Override
    public String toString() {
        // Leaves out the configurations, server info and uid map, so the text stays short.
        return "chatId=" + chatId + ", account=" + account + ", type=" + chatType + ", uid=" + uid;
    }
}
