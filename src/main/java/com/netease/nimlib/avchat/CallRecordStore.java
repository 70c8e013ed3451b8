/*
 * Writes call records into the account's msghistory table as P2P avchat messages. save caches any
 * record that has a chat id. It takes the first member as the caller and the first member other
 * than the current account as the peer. It then deletes the row with the record's uuid and inserts
 * it again, so each save replaces the previous version of that call.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.database.AccountDatabase;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Keeps call records as avchat messages (msghistory rows, the record's JSON as attachment) in the
 * P2P session with the peer: one row a call, rewritten on each change.
 */
public final class CallRecordStore {
    private CallRecordStore() {
    }

    public static void save(CallRecord record) {
        save(record, false);
    }

    /**
     * synced: the record came from the server's record sync rather than from a call of this client;
     * either way it is stored as a finished (success) message.
     */
    public static void save(CallRecord record, boolean synced) {
        // A record with no members is dropped before it is cached, because the caller and the peer
        // both come from the list.
        if (record == null || record.members == null || record.members.isEmpty()) {
            return;
        }
        if (record.chatId != 0) {
            CallRecordCache.put(record);
        }
        AccountDatabase db = DatabaseManager.getInstance().getDatabase();
        // With no open account database the record is only cached and nothing is written.
        if (db == null) {
            return;
        }
        String self = NimClient.getAccount();
        String caller = record.members.get(0);
        // Example: for members [a, b], self a gives peer b and self b gives peer a. If every
        // member is self, the peer stays the caller.
        String peer = caller;
        for (String member : record.members) {
            if (!member.equals(self)) {
                peer = member;
                break;
            }
        }
        // a failed call has no chat id: its record stands alone
        String uuid = record.chatId != 0 ? "avchat-" + record.chatId : "avchat-" + System.nanoTime();
        // Delete then insert is two separate statements with no transaction between them.
        db.execSQL("DELETE FROM msghistory WHERE uuid = ?", new Object[]{uuid});
        db.execSQL("INSERT INTO msghistory (uuid, time, msgtype, sessiontype, fromid, id, direct, status, attach)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{uuid, record.time, MsgTypeEnum.avchat.getValue(), SessionTypeEnum.P2P.getValue(),
                        caller, peer, caller.equals(self) ? 0 : 1, MsgStatusEnum.success.getValue(), record.toJson(false)});
    }
}
