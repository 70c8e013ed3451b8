/*
 * Checks permissions through Context.checkCallingOrSelfPermission, which treats one as granted
 * when either the current process or an IPC caller holds it. Four single-permission checks are
 * exposed, and getMissingPermissions runs nine checks in a fixed order. It returns a new list of
 * the ones not granted.
 */
package com.netease.nrtc.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    public static boolean hasRecordAudioPermission(Context context) {
        // Only PERMISSION_GRANTED counts; any other result gives false.
        int result = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        int result = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWakeLockPermission(Context context) {
        int result = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothPermission(Context context) {
        int result = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The list is empty when all nine are granted and keeps the order of the checks below; e.g.
     * lacking only camera and bluetooth gives [CAMERA, BLUETOOTH].
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> list = new ArrayList<>();

        if (!hasRecordAudioPermission(context)) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        // Camera, internet, network state, wifi state and audio settings are checked inline, as
        // this class has no separate helpers for them.
        boolean hasCamera = (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!hasCamera) {
            list.add(Manifest.permission.CAMERA);
        }

        boolean hasNetwork = (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
        if (!hasNetwork) {
            list.add(Manifest.permission.INTERNET);
        }

        boolean hasNetworkState = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
        if (!hasNetworkState) {
            list.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        boolean hasWifiState = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWifiState) {
            list.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (!hasWriteStoragePermission(context)) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasWakeLockPermission(context)) {
            list.add(Manifest.permission.WAKE_LOCK);
        }

        if (!hasBluetoothPermission(context)) {
            list.add(Manifest.permission.BLUETOOTH);
        }

        boolean hasModifyAudio = (context.checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED);
        if (!hasModifyAudio) {
            list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }

        return list;
    }
}
