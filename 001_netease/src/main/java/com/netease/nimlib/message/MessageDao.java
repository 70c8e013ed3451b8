package com.netease.nimlib.message;

import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the messages and their receipts in the account's database.
 */
public final class MessageDao {
    private MessageDao() {
    }

    /**
     * The receipt of a message_receipt row read as "SELECT session_id,time,...".
     */
    public static MessageReceipt readReceipt(Cursor cursor) {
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
}
