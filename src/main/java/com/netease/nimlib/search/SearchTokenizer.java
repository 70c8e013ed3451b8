/*
 * Static helpers for message search: tokenize turns the user's query into words, and queryIndex
 * runs a finished SQL query and turns each row into a MsgIndexRecord.
 */
package com.netease.nimlib.search;

import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a search query into words and reads the hits of a search over msghistory.
 */
public final class SearchTokenizer {
    private SearchTokenizer() {
    }

    /**
     * The words of the query, split at white space.
     */
    public static String[] tokenize(String query) {
        List<String> tokens = new ArrayList<>();
        // The query is trimmed first, so leading space yields no empty first token; for example, "
        // hello  world " gives [hello, world].
        for (String token : query.trim().split("\\s+")) {
            // A blank query splits into one empty string, which is dropped here, so the result is
            // an empty array.
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * The records of a "select msgtype,messageid,sessiontype,id,time,content,count ..." query.
     */
    public static ArrayList<MsgIndexRecord> queryIndex(String sql) {
        ArrayList<MsgIndexRecord> records = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query(sql);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position: 2 session type, 3 session id, 4 time, 5 content, 6
                // count. Columns 0 and 1 are skipped, so the select list must keep this order.
                records.add(new MsgIndexRecord(SessionTypeEnum.typeOfValue(cursor.getInt(2)), cursor.getString(3),
                        cursor.getLong(4), cursor.getString(5), cursor.getInt(6)));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return records;
    }
}
