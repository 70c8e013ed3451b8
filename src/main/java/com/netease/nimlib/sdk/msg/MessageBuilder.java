/*
 * Builds IMMessageImpl instances through static factories. createTextMessage fills a complete
 * outgoing text message for the current account, while createEmptyMessage sets only a session and
 * a time so the result can serve as the anchor of a history query.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.UUID;

/**
 * Makes the messages to send with MsgService, and the anchors that its queries start from.
 */
public final class MessageBuilder {
    /**
     * Private, so the class is used only through its static methods.
     */
    private MessageBuilder() {
    }

    /**
     * A text message from the logged-in account.
     */
    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        IMMessageImpl message = new IMMessageImpl();
        // A fresh random UUID on each call, so two messages built from the same text still get
        // distinct ids.
        message.setUuid(UUID.randomUUID().toString());
        message.setSessionId(sessionId);
        message.setSessionType(sessionType);
        // The account is read when the message is built, not when it is sent.
        message.setFromAccount(NimClient.getAccount());
        message.setMsgType(MsgTypeEnum.text);
        message.setContent(text);
        // Set straight on the field, as milliseconds from the local clock at build time.
        message.time = System.currentTimeMillis();
        return message;
    }

    /**
     * A message of the session at the time that is never sent: an anchor for the history queries.
     */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        // Only session id, session type and time are set; uuid, sender, type and content keep
        // IMMessageImpl's defaults.
        IMMessageImpl message = new IMMessageImpl();
        message.setSessionId(sessionId);
        message.setSessionType(sessionType);
        message.time = time;
        return message;
    }
}
