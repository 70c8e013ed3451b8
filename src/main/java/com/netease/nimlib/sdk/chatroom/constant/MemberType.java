/*
 * Maps chat room roles to the server's integers and back; GUEST and LIMITED take negative values
 * below NORMAL's 0.
 */
package com.netease.nimlib.sdk.chatroom.constant;

/**
 * The role of a chat room member; the value is the one the server sends.
 */
public enum MemberType {
    UNKNOWN(-100),
    GUEST(-2),
    LIMITED(-1),
    NORMAL(0),
    CREATOR(1),
    ADMIN(2);

    private final int value;

    MemberType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type of a value the server sent; UNKNOWN for one it doesn't name.
     */
    public static MemberType typeOfValue(int value) {
        // 2 gives ADMIN and -2 gives GUEST; 5 matches nothing and falls through to UNKNOWN.
        for (MemberType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
