/*
 * Groups the app's choices for incoming-message notifications in public fields whose initialisers
 * are the defaults: ring and vibrate on, the LED left to the device, and the default icon and
 * sound.
 */
package com.netease.nimlib.sdk;

import android.app.Activity;

/**
 * How incoming messages show in the status bar; set it as SDKOptions.statusBarNotificationConfig.
 */
public class StatusBarNotificationConfig {
    /**
     * The activity that a tap on the notification opens; null opens the app's launch activity.
     */
    public Class<? extends Activity> notificationEntrance;

    /**
     * Whether the quiet time mutes ring and vibration.
     */
    public boolean downTimeToggle;

    public boolean ring = true;

    public boolean vibrate = true;

    /**
     * Shows a fixed text instead of the message.
     */
    public boolean hideContent;

    /**
     * Keeps the app's name as the title, also when only one session is pending.
     */
    public boolean titleOnlyShowAppName;

    /**
     * 0 uses the app's icon.
     */
    public int notificationSmallIconId;

    /**
     * LED colour and on/off times; the device's default light is used unless the colour is not -1
     * and both times are positive.
     */
    public int ledARGB = -1;

    /**
     * For example, a colour in ledARGB with ledOnMs 500 and ledOffMs 1500 gives a custom light; if
     * either time stays at -1, the device's default light is used.
     */
    public int ledOnMs = -1;

    public int ledOffMs = -1;

    /**
     * The sound's URI; null plays the default sound.
     */
    public String notificationSound;
}
