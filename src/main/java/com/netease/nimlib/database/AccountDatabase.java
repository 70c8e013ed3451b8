/*
 * Opens one account's SQLite file and makes sure every table in SCHEMA exists, then offers thin
 * passthroughs for queries, statements and inserts. The constructor runs each CREATE TABLE IF NOT
 * EXISTS on every open, so a fresh file gets all the tables while an existing one keeps its tables
 * and rows untouched. All reads and writes go through the single SQLiteDatabase handle held here
 * until close.
 */
package com.netease.nimlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * One account's SQLite database, created with its tables on first open.
 */
public final class AccountDatabase {
    /**
     * msghistory: the messages; lstmsg: the recent contacts, one row a session, with the uuid and
     * time of its latest message; message_receipt: the read receipts received, one row a P2P
     * session; send_receipt: the read receipts sent, one row a P2P session; team and tuser: the
     * teams and their members; chatroom_msg: the chat-room messages sent and received.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS msghistory (messageid INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uuid TEXT, serverid INTEGER, time INTEGER, content TEXT, msgtype INTEGER,"
                    + " sessiontype INTEGER, fromid TEXT, id TEXT, direct INTEGER, status INTEGER,"
                    + " status2 INTEGER, attach TEXT, remoteext TEXT, localext TEXT, push TEXT,"
                    + " payload TEXT, config TEXT, pushoption TEXT, fromclient INTEGER, antispamoption TEXT)",
            "CREATE TABLE IF NOT EXISTS lstmsg (uid TEXT, sessiontype INTEGER, messageId TEXT, time INTEGER DEFAULT 0,"
                    + " unreadnum INTEGER DEFAULT 0, tag INTEGER DEFAULT 0, extension TEXT,"
                    + " PRIMARY KEY (uid, sessiontype))",
            "CREATE TABLE IF NOT EXISTS message_receipt (session_id TEXT PRIMARY KEY, time INTEGER,"
                    + " max_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS send_receipt (session_id TEXT PRIMARY KEY, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS team (id TEXT PRIMARY KEY, name TEXT, mute INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS tuser (tid TEXT, account TEXT, nick TEXT, PRIMARY KEY (tid, account))",
            "CREATE TABLE IF NOT EXISTS chatroom_msg (uuid TEXT PRIMARY KEY, room_id TEXT, serverid INTEGER,"
                    + " fromid TEXT, fromnick TEXT, msgtype INTEGER, content TEXT, time INTEGER, direct INTEGER,"
                    + " status INTEGER)",
    };

    private final SQLiteDatabase db;

    /**
     * Package-private, so instances come from DatabaseManager.open. The parent folder is made
     * first so the file can be created even when the databases folder does not exist yet.
     */
    AccountDatabase(File file) {
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Each statement uses IF NOT EXISTS, so a column added to a CREATE here reaches only new
        // files; a table already on disk keeps its old columns.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    /**
     * Runs a SELECT; the values of its ? marks are given in order.
     */
    public Cursor query(String sql, String... args) {
        // Called with no values, args is an empty array, for SQL without ? marks. The caller owns
        // the returned Cursor and must close it, as MessageDao does in its finally blocks.
        return db.rawQuery(sql, args);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * Runs a statement whose ? marks take the values in order.
     */
    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    /**
     * The new row's id, or -1 on error.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public void close() {
        db.close();
    }
}
