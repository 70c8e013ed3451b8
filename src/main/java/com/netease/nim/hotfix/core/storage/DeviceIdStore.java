/*
 * Provides a device identifier that stays the same across runs. The first call reads it from
 * device.data in the store directory. When that file is missing or empty, it generates a random
 * UUID and writes it there. Later calls return the copy held in memory.
 */
package com.netease.nim.hotfix.core.storage;

import android.text.TextUtils;

import com.netease.nim.hotfix.core.store.FileStoreBase;
import com.netease.nim.hotfix.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * 初始化手机设备{@link FileStoreBase}类
 */

public class DeviceIdStore extends FileStoreBase {

    /**
     * Lazily filled cache that all callers share; getDeviceId guards it with the class-level lock.
     */
    private static String cachedDeviceId;

    public static synchronized String getDeviceId() {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = readDeviceIdFile();
            if (TextUtils.isEmpty(cachedDeviceId)) {
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    cachedDeviceId = UUID.randomUUID().toString();
                }
                // The ID stays in memory even if this write fails, so a later process that finds
                // no file will generate a different one.
                writeDeviceIdFile(cachedDeviceId);
            }
        }
        return cachedDeviceId;
    }

    private static String getDeviceFilePath() {
        return getStoreDir() + "device.data";
    }

    private static String readDeviceIdFile() {
        String path = getDeviceFilePath();
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        BufferedReader bfr = null;
        try {
            bfr = new BufferedReader(new FileReader(file));
            // Only the first line is read; an empty file gives null, which getDeviceId treats the
            // same as a missing file.
            return bfr.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bfr);
        }
        return null;
    }

    private static void writeDeviceIdFile(String deviceId) {
        File file = FileUtil.createFile(getDeviceFilePath(), false);
        BufferedWriter bfw = null;
        try {
            bfw = new BufferedWriter(new FileWriter(file));
            bfw.write(deviceId);
            bfw.flush();
        } catch (IOException e) {
        } finally {
            closeQuietly(bfw);
        }
    }
}
