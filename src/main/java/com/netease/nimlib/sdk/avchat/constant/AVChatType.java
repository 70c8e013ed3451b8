/*
 * Maps the call media to the server's integers and back.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * The media of a call; the value is the one sent to the server.
 */
public enum AVChatType {
    UNKNOWN(-1),
    AUDIO(1),
    VIDEO(2);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type of a value from the server; UNKNOWN for any other value.
     */
    public static AVChatType typeOfValue(int value) {
        // Scans the constants in order: 2 gives VIDEO, and 0 or 3 give UNKNOWN, as does -1 through
        // UNKNOWN's own value.
        for (AVChatType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
