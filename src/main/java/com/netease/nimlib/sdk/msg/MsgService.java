/*
 * Declares the messaging service: sending and local saving, queries over the local store and
 * server history that start from an anchor IMMessage (often one from
 * MessageBuilder.createEmptyMessage), keyword search, recent contacts and unread counts, receipts,
 * custom notifications and revoke. Most calls return an InvocationFuture or AbortableFuture, while
 * the methods ending in Block return their result directly, so the caller gets nothing back until
 * the result is ready. Later changes reach the app through MsgServiceObserver.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.sdk.team.model.IMMessageFilter;
import com.netease.nimlib.service.ServiceInterface;

import java.util.List;

/**
 * Messages: sending, the local store, server history, search, recent contacts, unread counts,
 * receipts, custom notifications and revoke.
 */
@ServiceInterface
public interface MsgService {
    /**
     * The future carries no value (Void); only its success or failure matters to the caller.
     */
    InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend);

    /**
     * Stores the message and its recent contact; notify also hands it to the receive observers.
     */
    InvocationFuture<Void> saveMessageToLocal(IMMessage msg, boolean notify);

    /**
     * As saveMessageToLocal, with time (0 or more) as the message's time.
     */
    InvocationFuture<Void> saveMessageToLocalEx(IMMessage msg, boolean notify, long time);

    /**
     * thumb picks the thumbnail of the attachment instead of the full file.
     */
    AbortableFuture downloadAttachment(IMMessage msg, boolean thumb);

    /**
     * The same lookup as queryMessageListByUuid, returning the list directly rather than through a
     * future.
     */
    List<IMMessage> queryMessageListByUuidBlock(List<String> uuids);

    InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids);

    /**
     * The messages of the anchor's session and of the type, older than the anchor, newest first.
     */
    InvocationFuture<List<IMMessage>> queryMessageListByType(MsgTypeEnum type, IMMessage anchor, int limit);

    /**
     * The messages of the session older than time (any time when 0), newest first.
     */
    InvocationFuture queryMessageList(String account, SessionTypeEnum sessionType, long time, int limit);

    /**
     * Up to limit messages next to the anchor in the direction; reverse puts the oldest first.
     */
    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean reverse);

    /**
     * persist decides whether the pulled messages are also written to the local store.
     */
    InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist);

    /**
     * Like pullMessageHistory, but read in the given direction from the anchor and bounded by
     * toTime on the far side.
     */
    InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit, QueryDirectionEnum direction, boolean persist);

    /**
     * fromAccounts narrows the search to messages from those senders.
     */
    InvocationFuture<List<IMMessage>> searchMessageHistory(String keyword, List<String> fromAccounts, IMMessage anchor, int limit);

    /**
     * Searches every session rather than the anchor's, starting from time instead of an anchor
     * message.
     */
    InvocationFuture<List<IMMessage>> searchAllMessageHistory(String keyword, List<String> fromAccounts, long time, int limit);

    /**
     * The future form of searchAllSessionBlock.
     */
    InvocationFuture<List<MsgIndexRecord>> searchAllSession(String query, int limit);

    /**
     * One record a session whose messages hold every word of the query, newest first.
     */
    List<MsgIndexRecord> searchAllSessionBlock(String query, int limit);

    /**
     * The future form of searchSessionBlock.
     */
    InvocationFuture<List<MsgIndexRecord>> searchSession(String query, SessionTypeEnum sessionType, String sessionId);

    /**
     * One record a message of the session that holds every word of the query, newest first.
     */
    List<MsgIndexRecord> searchSessionBlock(String query, SessionTypeEnum sessionType, String sessionId);

    InvocationFuture queryRecentContacts();

    /**
     * The same list as queryRecentContacts, returned directly rather than through a future.
     */
    List<RecentContact> queryRecentContactsBlock();

    /**
     * Stores the tag and extension of the recent contact.
     */
    void updateRecent(RecentContact recent);

    void deleteChattingHistory(IMMessage message);

    void clearChattingHistory(String account, SessionTypeEnum sessionType);

    /**
     * clearRecent decides whether the recent-contact list is cleared together with the messages.
     */
    void clearMsgDatabase(boolean clearRecent);

    void deleteRecentContact(RecentContact recent);

    /**
     * The same deletion as deleteRecentContact, naming the session by account and session type
     * instead of by the object.
     */
    void deleteRecentContact2(String account, SessionTypeEnum sessionType);

    /**
     * Returns a future, unlike the two local deleteRecentContact calls.
     */
    InvocationFuture<Void> deleteRoamingRecentContact(String account, SessionTypeEnum sessionType);

    AbortableFuture<String> transVoiceToText(String voiceUrl, String path, long duration);

    /**
     * The session on screen: its messages count as read. "all" holds back every notification.
     */
    void setChattingAccount(String account, SessionTypeEnum sessionType);

    int getTotalUnreadCount();

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    /**
     * A read receipt for the session up to the message; the peer sees it as a MessageReceipt
     * through observeMessageReceipt.
     */
    InvocationFuture<Void> sendMessageReceipt(String sessionId, IMMessage message);

    /**
     * Stores the status values changed through IMMessage.setStatus or setAttachStatus.
     */
    void updateIMMessageStatus(IMMessage message);

    /**
     * Stores the message's local extension.
     */
    void updateIMMessage(IMMessage message);

    /**
     * The parser that rebuilds custom attachments from their JSON; see MsgAttachmentParser.
     */
    void registerCustomAttachmentParser(MsgAttachmentParser parser);

    InvocationFuture<Void> sendCustomNotification(CustomNotification notification);

    void registerIMMessageFilter(IMMessageFilter filter);

    /**
     * Other clients get the revoked message through MsgServiceObserver.observeRevokeMessage.
     */
    InvocationFuture<Void> revokeMessage(IMMessage message);
}
