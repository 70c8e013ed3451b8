/*
 * Maps a message direction to its stored int and back.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * Whether a message was sent by this account or received; the value is the one stored.
 */
public enum MsgDirectionEnum {
    Out(0),
    In(1);

    private final int value;

    MsgDirectionEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MsgDirectionEnum directionOfValue(int value) {
        // Only 1 gives In; any other value, such as 0 or an unknown 5, gives Out.
        return value == In.value ? In : Out;
    }
}
