/*
 * Maps each attachment status to the int stored for it and back; statusOfValue scans values(), so
 * 2 gives transferred and 7 gives def.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * Where the file of a message's attachment stands; the value is the one stored.
 */
public enum AttachStatusEnum {
    def(0),
    transferring(1),
    transferred(2),
    fail(3);

    private final int value;

    AttachStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status of a stored value; def for an unknown one.
     */
    public static AttachStatusEnum statusOfValue(int value) {
        // values() returns a new copy of the array on each call; with four constants the scan
        // stays short.
        for (AttachStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return def;
    }
}
