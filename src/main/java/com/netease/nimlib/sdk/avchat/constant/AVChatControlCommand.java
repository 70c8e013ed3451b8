/*
 * Maps each call control command to its wire byte and back; the values run from 1 to 11, with -1
 * reserved for UNKNOWN.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * A command one side of a call sends the other; the value is the byte on the wire (service 9,
 * command 8 out, command 9 in).
 */
public enum AVChatControlCommand {
    UNKNOWN(-1),
    NOTIFY_AUDIO_ON(1),
    NOTIFY_AUDIO_OFF(2),
    NOTIFY_VIDEO_ON(3),
    NOTIFY_VIDEO_OFF(4),
    SWITCH_AUDIO_TO_VIDEO(5),
    SWITCH_AUDIO_TO_VIDEO_AGREE(6),
    SWITCH_AUDIO_TO_VIDEO_REJECT(7),
    SWITCH_VIDEO_TO_AUDIO(8),
    BUSY(9),
    NOTIFY_RECORD_START(10),
    NOTIFY_RECORD_STOP(11);

    private final int value;

    AVChatControlCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The command of a received byte; UNKNOWN for any other value.
     */
    public static AVChatControlCommand typeOfValue(int value) {
        // Scans the constants in order: 5 gives SWITCH_AUDIO_TO_VIDEO, while 0 or 12 match nothing
        // and fall through. -1 matches UNKNOWN inside the loop itself.
        for (AVChatControlCommand command : values()) {
            if (command.value == value) {
                return command;
            }
        }
        return UNKNOWN;
    }
}
