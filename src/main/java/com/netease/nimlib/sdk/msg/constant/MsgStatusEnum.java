/*
 * Maps message statuses to stored ints and back; the values run from -1 for draft to 4 for unread.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * Where a message stands; the value is the one stored.
 */
public enum MsgStatusEnum {
    draft(-1),
    sending(0),
    success(1),
    fail(2),
    read(3),
    unread(4);

    private final int value;

    MsgStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status of a stored value; sending for an unknown one.
     */
    public static MsgStatusEnum statusOfValue(int value) {
        for (MsgStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // An unknown value such as 9 reads as a message still being sent, not as a failed one.
        return sending;
    }
}
