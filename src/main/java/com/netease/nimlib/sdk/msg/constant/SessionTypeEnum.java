/*
 * Maps session kinds to stored ints and back: 0 is P2P and 1 is Team.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * The kind of a session: a chat with one account or a team chat.
 */
public enum SessionTypeEnum {
    P2P(0),
    Team(1);

    private final int value;

    SessionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type of a stored value; P2P for an unknown one.
     */
    public static SessionTypeEnum typeOfValue(int value) {
        for (SessionTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Any other value, such as 2 or -1, is read as a P2P session.
        return P2P;
    }
}
