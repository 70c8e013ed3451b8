/*
 * Static lookup of per-session preferences; nothing here writes them, so a session with no stored
 * value notifies.
 */
package com.netease.nimlib.session;

/**
 * The logged-in account's settings of each session, kept in its preferences.
 */
public final class SessionSettings {
    private SessionSettings() {
    }

    /**
     * False once the account turned off the notifications of the session (key
     * "k_notify_<sessionId>"); true by default.
     */
    public static boolean shouldNotify(String sessionId) {
        return SdkPreferences.getPreferences().getBoolean("k_notify_" + sessionId, true);
    }
}
