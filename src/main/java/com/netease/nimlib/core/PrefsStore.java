/*
 * Reads and writes strings in a SharedPreferences file named per app key. It keeps a device id
 * there that is generated once as a random UUID and returned unchanged afterwards.
 */
package com.netease.nimlib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;

import java.util.UUID;

public final class PrefsStore {

    /**
     * 获取DeviceId
     *
     * @return DeviceId
     */
    public static String getDeviceId() {
        String did;
        // An empty stored id is treated like a missing one and replaced.
        if (TextUtils.isEmpty(did = loadString("k_s_did"))) {
            saveString("k_s_did", did = UUID.randomUUID().toString());
        }
        return did;
    }

    public static void saveString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a new id is stored before getDeviceId returns it.
        editor.commit();
    }

    public static String loadString(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(key, null);
    }

    private static SharedPreferences getPrefs() {
        // Each app key gets its own file, so stored values are not shared between app keys.
        return NimClient.getContext().getSharedPreferences("NIMSDK_Config_" + NimClient.getConfig().appKey, Context.MODE_PRIVATE);
    }
}
