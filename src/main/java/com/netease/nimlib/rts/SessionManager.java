/*
 * Holds at most one RtsSession per local account in a process-wide singleton map. Every access is
 * synchronized on the instance, so get, put and remove made on different threads see one another's
 * changes.
 */
package com.netease.nimlib.rts;

import java.util.HashMap;
import java.util.Map;

/**
 * The open session of each local account (not the IM link's session.SessionManager).
 */
public final class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private final Map<String, RtsSession> sessions = new HashMap<>();

    public static SessionManager getInstance() {
        return instance;
    }

    public final synchronized RtsSession get(String localAccount) {
        return sessions.get(localAccount);
    }

    public final synchronized void put(String localAccount, RtsSession session) {
        // A second put for the same account replaces the earlier session.
        sessions.put(localAccount, session);
    }

    public final synchronized void remove(String localAccount) {
        sessions.remove(localAccount);
    }
}
