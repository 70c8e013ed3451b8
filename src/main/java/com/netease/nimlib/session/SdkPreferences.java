/*
 * Stores per-account values in a SharedPreferences file whose name joins the app key and the
 * current account, so each account has its own values. Every write uses commit, which writes
 * synchronously before returning.
 */
package com.netease.nimlib.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.NimClient;

public final class SdkPreferences {

    public static void saveDonopConfigTag(boolean flag) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("k_donop_config_tag", flag);
        editor.commit();
    }


    public static void saveTMemberTime(String teamId, long time) {
        saveLong("k_tmember_tt_" + teamId, time);
    }

    /**
     * Returns 0 when no time has been saved for this team.
     */
    public static long loadTMemberTime(String teamId) {
        return loadLong("k_tmember_tt_" + teamId);
    }

    /**
     * Only moves the stored time forward: a time not greater than the saved one is ignored, and
     * nothing is saved while skipRoamingTime is set.
     */
    public static void saveRoamingMsgTime(long time) {
        if(!NimClient.getConfig().skipRoamingTime && time > loadLong("k_roaming_msg")) {
            saveLong("k_roaming_msg", time);
        }
    }

    public static void saveLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long loadLong(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences.getLong(key, 0L);
    }

    /**
     * The file name is built on every call, so once the account changes, later reads and writes go
     * to that account's file.
     */
    public static SharedPreferences getPreferences() {
        return NimClient.getContext().getSharedPreferences("NIMSDK_Config_" + NimClient.getConfig().appKey + "_" + NimClient.getAccount(), Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }
}
