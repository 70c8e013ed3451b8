/*
 * Maps messages and recent contacts to and from the current account's database, always reached
 * through DatabaseManager, so a database must be open before any call. Messages go in through
 * toContentValues and come back through readMessages, which reads columns by position in
 * MESSAGE_COLUMNS order. Recent contacts are read through RECENT_QUERY, which joins each lstmsg
 * row to its latest message, so the preview fields come from msghistory instead of being kept in
 * lstmsg. Every query closes its cursor in a finally block.
 */
package com.netease.nimlib.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.database.AccountDatabase;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the messages, the recent contacts and the receipts in the account's database.
 */
public final class MessageDao {
    /**
     * The msghistory columns in the order querySql reads them.
     */
    private static final String MESSAGE_COLUMNS = "messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption";

    /**
     * A recent contact with the fields of its latest message, which is gone once deleted.
     */
    private static final String RECENT_QUERY = "SELECT l.uid,l.sessiontype,l.messageId,l.time,l.unreadnum,l.tag,l.extension,"
            + "m.fromid,m.content,m.msgtype,m.status FROM lstmsg l LEFT JOIN msghistory m ON m.uuid=l.messageId";

    private MessageDao() {
    }

    /**
     * Fetched on each call, so a database opened for a new account is used with no reset here.
     */
    private static AccountDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    /**
     * The receipt of a message_receipt row read as "SELECT session_id,time,...".
     */
    public static MessageReceipt readReceipt(Cursor cursor) {
        // Reads columns 0 and 1 only, so the SELECT may carry more columns after them.
        return new MessageReceipt(cursor.getString(0), cursor.getLong(1));
    }

    /**
     * The read receipts this account has sent, one a session.
     */
    public static List<MessageReceipt> querySentReceipts() {
        List<MessageReceipt> receipts = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT session_id,time FROM send_receipt");
        try {
            while (cursor.moveToNext()) {
                receipts.add(new MessageReceipt(cursor.getString(0), cursor.getLong(1)));
            }
        } finally {
            cursor.close();
        }
        return receipts;
    }

    /**
     * The msghistory row of the message, without its row id.
     */
    public static ContentValues toContentValues(IMMessageImpl msg) {
        // No messageid is set, so an insert gets SQLite's next autoincrement id. Only these 14
        // columns are written: an update leaves remoteext, payload, config, pushoption, fromclient
        // and antispamoption as they were, and an insert leaves them NULL.
        ContentValues values = new ContentValues();
        values.put("uuid", msg.getUuid());
        values.put("serverid", msg.serverId);
        values.put("time", msg.time);
        values.put("content", msg.getContent());
        values.put("msgtype", msg.getMsgType().getValue());
        values.put("sessiontype", msg.getSessionType().getValue());
        values.put("fromid", msg.getFromAccount());
        values.put("id", msg.getSessionId());
        values.put("direct", msg.getDirect().getValue());
        values.put("status", msg.getStatus().getValue());
        values.put("status2", msg.getAttachStatus().getValue());
        // Written with toJson(false), and read back by the registry's parser for the same message
        // type.
        values.put("attach", msg.getAttachment() == null ? null : msg.getAttachment().toJson(false));
        values.put("localext", msg.localExt);
        values.put("push", msg.getPushContent());
        return values;
    }

    /**
     * The row id of the message, or 0 when it is not stored.
     */
    public static long queryDbIdByUuid(String uuid) {
        Cursor cursor = db().query("SELECT messageid FROM msghistory WHERE uuid=?", uuid);
        try {
            // AUTOINCREMENT ids start at 1, so 0 can mean no row.
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Rewrites the stored row of the message (by its dbId) with the status given.
     */
    public static void updateMessage(IMMessageImpl msg, MsgStatusEnum status) {
        ContentValues values = toContentValues(msg);
        // Overrides the status key already in values, so the row gets the given status while the
        // message object keeps its own.
        values.put("status", status.getValue());
        StringBuilder sql = new StringBuilder("UPDATE msghistory SET ");
        Object[] args = new Object[values.size() + 1];
        int i = 0;
        // Each key and its value are taken in the same step, so the column list and args line up
        // whatever order keySet gives. With the 14 keys of toContentValues the statement has 15
        // markers, the last for messageid. A dbId of 0 matches no row and changes nothing.
        for (String key : values.keySet()) {
            sql.append(i == 0 ? "" : ",").append(key).append("=?");
            args[i++] = values.get(key);
        }
        sql.append(" WHERE messageid=?");
        args[i] = msg.dbId;
        db().execSQL(sql.toString(), args);
    }

    /**
     * Keeps the message just stored for sending, so the rest of its send finds it by uuid.
     */
    public static void onMessageInserted(IMMessageImpl msg) {
        MessageCache.getInstance().outgoing.put(msg.getUuid(), msg);
    }

    /**
     * Stores the message: a message whose uuid is stored already replaces its row. Sets dbId.
     */
    public static void saveMessage(IMMessageImpl msg) {
        // The lookup by uuid keeps one row per uuid, so saving a message twice updates instead of
        // duplicating. A failed insert leaves dbId at -1, which the > 0 checks elsewhere treat as
        // not stored.
        long dbId = queryDbIdByUuid(msg.getUuid());
        if (dbId > 0) {
            msg.dbId = dbId;
            updateMessage(msg, msg.getStatus());
        } else {
            msg.dbId = db().insert("msghistory", null, toContentValues(msg));
        }
    }

    public static void deleteMessage(IMMessageImpl msg) {
        // Removes by uuid and leaves msg.dbId as it was.
        db().execSQL("DELETE FROM msghistory WHERE uuid=?", new Object[]{msg.getUuid()});
    }

    /**
     * The messages of a SELECT of the msghistory columns in their stored order.
     */
    public static ArrayList<IMMessage> querySql(String sql) {
        // The SELECT must list the columns in MESSAGE_COLUMNS order, since readMessages reads by
        // position. SELECT * also works, because msghistory is created with its columns in that
        // order.
        return readMessages(db().query(sql));
    }

    public static List<IMMessage> findByUuids(List<String> uuids) {
        StringBuilder sql = new StringBuilder("SELECT ").append(MESSAGE_COLUMNS).append(" FROM msghistory WHERE uuid IN (");
        // One marker per uuid; for example, three uuids give IN (?,?,?). Rows come back in no set
        // order, not in the list's order.
        for (int i = 0; i < uuids.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        return readMessages(db().query(sql.toString(), uuids.toArray(new String[0])));
    }

    /**
     * Up to limit messages of the session older than time (any time when time is 0 or less),
     * newest first.
     */
    public static ArrayList<IMMessage> queryHistory(String sessionId, int sessionType, long time, int limit) {
        String sql = "SELECT " + MESSAGE_COLUMNS + " FROM msghistory WHERE id=? AND sessiontype=? AND time<?"
                + " ORDER BY time DESC LIMIT ?";
        // The bound is strict, so a message at exactly time is left out; for example, time 500 and
        // limit 20 give up to 20 messages with times below 500. A time of 0 or less becomes
        // Long.MAX_VALUE, which every stored time is below.
        String before = String.valueOf(time > 0 ? time : Long.MAX_VALUE);
        return readMessages(db().query(sql, sessionId, String.valueOf(sessionType), before, String.valueOf(limit)));
    }

    private static ArrayList<IMMessage> readMessages(Cursor cursor) {
        ArrayList<IMMessage> messages = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                IMMessageImpl msg = new IMMessageImpl();
                // Indexes follow MESSAGE_COLUMNS. remoteext (13) and columns 16 to 20 are not
                // read, so those fields never reach the message.
                msg.dbId = cursor.getLong(0);
                msg.setUuid(cursor.getString(1));
                msg.serverId = cursor.getLong(2);
                msg.time = cursor.getLong(3);
                msg.setContent(cursor.getString(4));
                msg.setMsgType(MsgTypeEnum.typeOfValue(cursor.getInt(5)));
                msg.setSessionType(SessionTypeEnum.typeOfValue(cursor.getInt(6)));
                msg.setFromAccount(cursor.getString(7));
                msg.setSessionId(cursor.getString(8));
                msg.setDirect(MsgDirectionEnum.directionOfValue(cursor.getInt(9)));
                msg.setStatus(MsgStatusEnum.statusOfValue(cursor.getInt(10)));
                msg.setAttachStatus(AttachStatusEnum.statusOfValue(cursor.getInt(11)));
                // The raw msgtype int picks the parser. An empty or unparseable attach leaves the
                // attachment null.
                msg.setAttachment(MessageAttachmentRegistry.getInstance().parsers.parse(cursor.getInt(5), cursor.getString(12)));
                msg.localExt = cursor.getString(14);
                msg.setPushContent(cursor.getString(15));
                messages.add(msg);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * The recent contact of the session, or null.
     */
    public static RecentContactImpl findRecent(String contactId, SessionTypeEnum sessionType) {
        List<RecentContact> recents = readRecents(db().query(RECENT_QUERY + " WHERE l.uid=? AND l.sessiontype=?",
                contactId, String.valueOf(sessionType.getValue())));
        // lstmsg's key is (uid, sessiontype), so at most one row matches.
        return recents.isEmpty() ? null : (RecentContactImpl) recents.get(0);
    }

    /**
     * The recent contacts, newest first.
     */
    public static List<RecentContact> findAllRecent() {
        return readRecents(db().query(RECENT_QUERY + " ORDER BY l.time DESC"));
    }

    /**
     * Writes the recent contact's row, replacing the session's row if there is one.
     */
    public static void saveRecent(RecentContactImpl recent) {
        // INSERT OR REPLACE keyed on (uid, sessiontype) overwrites the session's previous row. A
        // null or empty extension map is stored as NULL.
        db().execSQL("INSERT OR REPLACE INTO lstmsg (uid,sessiontype,messageId,time,unreadnum,tag,extension) VALUES (?,?,?,?,?,?,?)",
                new Object[]{recent.contactId, recent.sessionType.getValue(), recent.recentMessageId, recent.time,
                        recent.unreadCount, recent.getTag(), MessageConverter.serializeExtension(recent.getExtension())});
    }

    private static List<RecentContact> readRecents(Cursor cursor) {
        List<RecentContact> recents = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                RecentContactImpl recent = new RecentContactImpl();
                recent.contactId = cursor.getString(0);
                recent.sessionType = SessionTypeEnum.typeOfValue(cursor.getInt(1));
                recent.recentMessageId = cursor.getString(2);
                recent.time = cursor.getLong(3);
                recent.unreadCount = cursor.getInt(4);
                recent.setTag(cursor.getLong(5));
                recent.setExtension(MessageConverter.jsonToMap(cursor.getString(6)));
                // Columns 7 to 10 come from the joined msghistory row and are NULL once that
                // message is deleted. Type and status are read only when msgtype is present;
                // otherwise they keep RecentContactImpl's defaults.
                recent.fromAccount = cursor.getString(7);
                recent.content = cursor.getString(8);
                if (!cursor.isNull(9)) {
                    recent.msgType = MsgTypeEnum.typeOfValue(cursor.getInt(9));
                    recent.msgStatus = MsgStatusEnum.statusOfValue(cursor.getInt(10));
                }
                recents.add(recent);
            }
        } finally {
            cursor.close();
        }
        return recents;
    }
}
