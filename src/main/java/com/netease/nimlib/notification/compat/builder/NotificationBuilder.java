/*
 * Callers set the public fields and those of notification, then call build. build makes a fresh
 * Notification through Notification.Builder and copies the remaining fields onto it. notification
 * only carries settings and is never the object returned.
 */
package com.netease.nimlib.notification.compat.builder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds a status-bar notification from a title, a text and the fields set on {@link #notification}
 * (icon, time, ticker, flags, defaults, sound, lights). From Android 8 it goes to the SDK's
 * message channel, created on first use.
 */
public final class NotificationBuilder {
    static final String CHANNEL_ID = "nim_message";

    private final Context context;
    public CharSequence title;
    public CharSequence content;
    public PendingIntent contentIntent;
    public Bitmap largeIcon;
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * The text as a notification shows it: null shows as "".
     */
    public static CharSequence formatText(String text) {
        // Keeps the title and text passed to the builder non-null.
        return text == null ? "" : text;
    }

    public Notification build() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when missing, so later builds reuse the existing channel.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Channels exist only from API 26, so older versions use the builder without a channel
            // id.
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setSmallIcon(notification.icon)
                .setTicker(notification.tickerText)
                .setWhen(notification.when);
        // Fields the builder doesn't set are copied after build: flags are ORed into the builder's
        // own flags, and the other values replace the builder's.
        Notification built = builder.build();
        built.flags |= notification.flags;
        built.defaults = notification.defaults;
        built.sound = notification.sound;
        built.audioStreamType = notification.audioStreamType;
        built.ledARGB = notification.ledARGB;
        built.ledOnMS = notification.ledOnMS;
        built.ledOffMS = notification.ledOffMS;
        return built;
    }
}
