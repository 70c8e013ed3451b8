/*
 * Keeps lstmsg, the recent-contact table, in step with message changes, and holds small
 * conversions the message layer shares. Each build method reads the stored recent through
 * MessageDao.findRecent and derives a fresh RecentContactImpl with withMessage, which carries over
 * the unread count, tag and extension. It then saves the result with MessageDao.saveRecent.
 * Extensions travel as JSON text through serializeExtension and jsonToMap, and the message filter
 * is one volatile slot that isIgnored reads.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.AppState;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.IMMessageFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns messages and sessions into the keys and rows the SDK keeps them under, and keeps each
 * session's recent contact up to date with its messages.
 */
public final class MessageConverter {
    /**
     * Volatile, so a filter registered on one thread is seen by receive paths on another.
     */
    private static volatile IMMessageFilter filter;

    private MessageConverter() {
    }

    /**
     * The key of a session, as AppState keeps the session on screen: the session id and the
     * session type's value, e.g. "alice_0".
     */
    public static String buildSessionKey(String sessionId, int sessionType) {
        return sessionId + "_" + sessionType;
    }

    /**
     * Makes the message being sent the latest of its session's recent contact and stores it.
     */
    public static RecentContactImpl buildSendingRecent(IMMessageImpl msg) {
        // Unlike buildLocalRecent there is no time check: the outgoing message always becomes the
        // latest, and the unread count is carried over unchanged.
        RecentContactImpl recent = withMessage(MessageDao.findRecent(msg.getSessionId(), msg.getSessionType()), msg);
        MessageDao.saveRecent(recent);
        return recent;
    }

    /**
     * Stores the recent contact of a message saved locally: the message becomes the latest unless
     * the stored one is newer, and a received message counts as unread unless its session is on
     * screen.
     */
    public static RecentContactImpl buildLocalRecent(IMMessageImpl msg) {
        RecentContactImpl recent = MessageDao.findRecent(msg.getSessionId(), msg.getSessionType());
        // Ties go to the new message. For example, a stored time of 100 and a message at 90 keep
        // the stored latest, yet the unread count below still counts the older message.
        if (recent == null || recent.time <= msg.time) {
            recent = withMessage(recent, msg);
        }
        String key = buildSessionKey(msg.getSessionId(), msg.getSessionType().getValue());
        // The key is compared with AppState's active session in the same sessionId_type form. An
        // outgoing message never adds to the unread count.
        if (msg.getDirect() == MsgDirectionEnum.In && !key.equals(AppState.getActiveSession())) {
            recent.unreadCount++;
        }
        MessageDao.saveRecent(recent);
        return recent;
    }

    /**
     * After the message is deleted: if it was its session's latest, the newest message left takes
     * its place in the recent contact, and the recent observers get the change.
     */
    public static void removeRecent(IMMessage msg) {
        RecentContactImpl recent = MessageDao.findRecent(msg.getSessionId(), msg.getSessionType());
        // Deleting a message that is not the latest leaves the recent contact alone and notifies
        // nobody.
        if (recent == null || !msg.getUuid().equals(recent.recentMessageId)) {
            return;
        }
        // Time 0 with limit 1 asks for the single newest message left in the session. When none is
        // left, the stored row keeps pointing at the deleted uuid, and the notification below
        // still goes out with it.
        List<IMMessage> latest = MessageDao.queryHistory(msg.getSessionId(), msg.getSessionType().getValue(), 0, 1);
        if (!latest.isEmpty()) {
            recent = withMessage(recent, (IMMessageImpl) latest.get(0));
            MessageDao.saveRecent(recent);
        }
        EventDispatcher.notifyRecentContactUpdate(recent);
    }

    /**
     * The recent contact of a session whose messages are deleted: no message, nothing unread.
     */
    public static RecentContactImpl buildClearedRecent(String sessionId, SessionTypeEnum sessionType, RecentContactImpl recent) {
        // withMessage with null keeps only the unread count, tag and extension, so the contact id,
        // type, time and message id are copied back by hand. Keeping the old time holds the
        // contact's place in the time-ordered list. recent must not be null.
        RecentContactImpl cleared = withMessage(recent, null);
        cleared.contactId = sessionId;
        cleared.sessionType = sessionType;
        cleared.time = recent.time;
        cleared.recentMessageId = recent.recentMessageId;
        cleared.unreadCount = 0;
        MessageDao.saveRecent(cleared);
        return cleared;
    }

    /**
     * A latest message that is still being sent reads as sending, as in message queries.
     */
    public static void refreshRecent(RecentContactImpl recent) {
        // A message still in flight is stored as failed, so without this check its recent contact
        // would show a failure until the send ends.
        if (recent.msgStatus == MsgStatusEnum.fail
                && MessageAttachmentRegistry.getInstance().isSending(recent.recentMessageId)) {
            recent.msgStatus = MsgStatusEnum.sending;
        }
    }

    /**
     * A copy of the recent contact (its unread count, tag and extension; a new one when null)
     * with msg as its latest message, or with no message when msg is null.
     */
    private static RecentContactImpl withMessage(RecentContactImpl stored, IMMessageImpl msg) {
        // Builds a new object rather than changing stored, so the caller's copy of the old row
        // stays as it was.
        RecentContactImpl recent = new RecentContactImpl();
        if (stored != null) {
            recent.unreadCount = stored.unreadCount;
            recent.setTag(stored.getTag());
            recent.setExtension(stored.getExtension());
        }
        if (msg != null) {
            recent.contactId = msg.getSessionId();
            recent.sessionType = msg.getSessionType();
            recent.recentMessageId = msg.getUuid();
            recent.time = msg.time;
            recent.fromAccount = msg.getFromAccount();
            recent.content = msg.getContent();
            recent.msgType = msg.getMsgType();
            recent.msgStatus = msg.getStatus();
        }
        return recent;
    }

    /**
     * The map as JSON, or null when it is null or empty.
     */
    public static String serializeExtension(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        return new JSONObject(map).toString();
    }

    /**
     * The top-level values of a JSON object, or null when the text is empty or not an object.
     */
    public static Map<String, Object> jsonToMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // get returns org.json values as they are, so a nested object or array stays a
                // JSONObject or JSONArray in the map.
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The app's filter of received messages; null removes it.
     */
    public static void registerFilter(IMMessageFilter messageFilter) {
        filter = messageFilter;
    }

    /**
     * Whether the app's filter drops this received message.
     */
    public static boolean isIgnored(IMMessage msg) {
        IMMessageFilter current = filter;
        // The field is read once into a local, so a concurrent registerFilter(null) between the
        // check and the call cannot cause a null dereference.
        return current != null && current.shouldIgnore(msg);
    }
}
