/*
 * Keeps one process-wide holder of the current account's database. open builds a fresh
 * AccountDatabase for the account's own file and stores it in a volatile field, so other threads
 * see it through getDatabase or isOpened once open returns.
 */
package com.netease.nimlib.database;

import android.content.Context;

/**
 * Holds the database of the logged-in account, opened at login and closed at logout.
 */
public final class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    /**
     * The account's database; null while none is open.
     */
    public volatile AccountDatabase primaryDatabase;

    /**
     * A second database for data kept apart from the account's main one; nothing opens it yet, so
     * it stays null.
     */
    public volatile AccountDatabase secondaryDatabase;

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public boolean isOpened() {
        return primaryDatabase != null;
    }

    /**
     * Opens, and creates on first use, the database of the account: each account has its own
     * file, so one account never sees another's data.
     */
    public synchronized void open(Context context, String account) {
        // For example, account u1 gives the file nim_u1.db in the app's databases folder.
        primaryDatabase = new AccountDatabase(context.getDatabasePath("nim_" + account + ".db"));
    }

    public AccountDatabase getDatabase() {
        return primaryDatabase;
    }
}
