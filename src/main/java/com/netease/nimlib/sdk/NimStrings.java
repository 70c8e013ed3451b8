/*
 * Keeps each notification text as a public, mutable field so an app can assign its own texts.
 * DEFAULT is one shared instance, so changing its fields changes them for everyone who uses
 * DEFAULT.
 */
package com.netease.nimlib.sdk;

/**
 * The texts of the status-bar notifications; set SDKOptions.nimStrings to replace them. The
 * per-type texts take the sender's name as %s; the multi-session text takes the number of sessions.
 */
public class NimStrings {
    public static final NimStrings DEFAULT = new NimStrings();

    /**
     * Takes an integer, not a name: with 3 sessions pending it reads New messages from 3 chats.
     */
    public String status_bar_multi_messages_incoming = "New messages from %d chats";

    public String status_bar_image_message = "%s sent an image";

    public String status_bar_audio_message = "%s sent a voice message";

    public String status_bar_video_message = "%s sent a video";

    public String status_bar_file_message = "%s sent a file";

    public String status_bar_location_message = "%s sent a location";

    public String status_bar_notification_message = "%s sent a notification";

    public String status_bar_custom_message = "%s sent a message";

    public String status_bar_avchat_message = "%s made a call";

    public String status_bar_tip_message = "%s sent a tip";

    public String status_bar_unsupported_message = "%s sent a message";

    public String status_bar_ticker_text = "New message from %s";

    /**
     * Has no placeholder, so formatting leaves it unchanged whatever the sender.
     */
    public String status_bar_hidden_message_content = "You have a new message";
}
