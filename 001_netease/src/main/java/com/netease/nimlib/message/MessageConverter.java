package com.netease.nimlib.message;

/**
 * Turns messages and sessions into the keys and rows the SDK keeps them under.
 */
public final class MessageConverter {
    private MessageConverter() {
    }

    /**
     * The key of a session, as AppState keeps the session on screen: the session id and the
     * session type's value, e.g. "alice_0".
     */
    public static String buildSessionKey(String sessionId, int sessionType) {
        return sessionId + "_" + sessionType;
    }
}
