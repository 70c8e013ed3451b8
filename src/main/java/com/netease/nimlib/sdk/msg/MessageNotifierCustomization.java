/*
 * A hook the app implements to give its own notification body and ticker text for a message, given
 * the sender's nick.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * The app's own texts for the status-bar notification of a message; null or "" keeps the SDK's.
 */
public interface MessageNotifierCustomization {
    String makeNotifyContent(String nick, IMMessage message);

    String makeTicker(String nick, IMMessage message);
}
