/*
 * Maps message types to stored ints and back; the values are not contiguous, with 8 and 9 unused
 * and custom at 100.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * The type of a message; the value is the one stored and sent.
 */
public enum MsgTypeEnum {
    text(0),
    image(1),
    audio(2),
    video(3),
    location(4),
    notification(5),
    file(6),
    avchat(7),
    tip(10),
    custom(100);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type of a stored value; text for an unknown one.
     */
    public static MsgTypeEnum typeOfValue(int value) {
        for (MsgTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // typeOfValue(8) finds no match and returns text, while typeOfValue(100) returns custom.
        return text;
    }
}
