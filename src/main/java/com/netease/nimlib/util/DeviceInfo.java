/*
 * Reads device identifiers through NimClient's context and makes random ids.
 */
package com.netease.nimlib.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.nimlib.NimClient;

import java.util.UUID;

/**
 * Ids of this device, sent at login.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(NimClient.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI, or null where the app may not read it (API 29 on, or without READ_PHONE_STATE).
     */
    public static String getImei() {
        try {
            TelephonyManager manager = (TelephonyManager) NimClient.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String generateId() {
        // A random UUID without its dashes: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
