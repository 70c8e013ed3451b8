/*
 * Writes one chat-room message as a database row, mapping each model field to its own column.
 */
package com.netease.nimlib.chatroom;

import android.content.ContentValues;

import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.database.AccountDatabase;
import com.netease.nimlib.database.DatabaseManager;

/**
 * Keeps chat-room messages in the table chatroom_msg of the account's database, one row a uuid
 * (a uuid kept already stays as it is); nothing is kept while no account's database is open.
 */
public final class MessagePersister {
    private MessagePersister() {
    }

    public static void persist(ChatRoomMessage message) {
        AccountDatabase db = DatabaseManager.getInstance().getDatabase();
        // Without an open database the message is dropped here, not kept for a later call.
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUuid());
        values.put("room_id", message.getSessionId());
        values.put("serverid", message.serverId);
        values.put("fromid", message.getFromAccount());
        values.put("fromnick", message.fromNick);
        values.put("msgtype", message.getMsgType().getValue());
        values.put("content", message.getContent());
        values.put("time", message.getTime());
        // Direction and status are stored as their integer values, not their names.
        values.put("direct", message.getDirect().getValue());
        values.put("status", message.getStatus().getValue());
        db.insert("chatroom_msg", null, values);
    }
}
