/*
 * Persists hotfix state under the store directory: a device id as plain text, and AppInfo,
 * PatchInfo and PatchResult as Java-serialized objects. Every public method is synchronized on the
 * class, so reads and writes from different threads never interleave on the same file. I/O
 * failures are swallowed: reads return null and writes only print the stack trace, so callers must
 * handle null and cannot detect a failed save.
 */
package com.netease.nim.hotfix.core.store;

import android.text.TextUtils;

import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.log.HotfixLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class LocalDataStore extends FileStoreBase {
    /**
     * In-memory cache of the id, shared by all callers once loaded or generated.
     */
    private static String deviceId;

    public static synchronized String getDeviceId() {
        // The first call reads the stored id. If none is stored, it generates a random UUID and
        // writes it. If that write fails, the id lives only in memory, and the next process will
        // generate a different one.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = readDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
                File ensureFile = PatchApi.ensureFile(getDeviceFilePath(), false);
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedWriter(new FileWriter(ensureFile));
                    bufferedWriter.write(deviceId);
                    bufferedWriter.flush();
                } catch (IOException e) {
                    // the generated id is still kept in memory
                } finally {
                    closeQuietly(bufferedWriter);
                }
            }
        }
        return deviceId;
    }

    private static String getDeviceFilePath() {
        // The file name is appended with no separator, so getStoreDir must return a path ending in
        // one.
        return getStoreDir() + "device.data";
    }

    private static String readDeviceId() {
        File file = new File(getDeviceFilePath());
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is read. An empty file yields null, which getDeviceId treats as
            // missing and replaces.
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    public static synchronized AppInfo getAppInfo() {
        // Returns null when the file is absent or cannot be deserialized.
        return (AppInfo) readObject(getStoreDir() + "appinfo.data");
    }

    public static synchronized PatchInfo getPatchInfo() {
        return (PatchInfo) readObject(getStoreDir() + "patchinfo.data");
    }

    public static synchronized PatchResult getPatchResult() {
        return (PatchResult) readObject(getStoreDir() + "patchresult.data");
    }

    public static synchronized void saveAppInfo(AppInfo appInfo) {
        writeObject(getStoreDir() + "appinfo.data", appInfo);
    }

    public static synchronized void savePatchInfo(PatchInfo patchInfo) {
        writeObject(getStoreDir() + "patchinfo.data", patchInfo);
    }

    public static synchronized void savePatchResult(PatchResult patchResult) {
        writeObject(getStoreDir() + "patchresult.data", patchResult);
    }

    public static synchronized void clearAll() {
        // Uses & rather than && so all three deletes are attempted even when an earlier one fails;
        // the flag is true only if every file is gone.
        boolean deleted = (deleteFile(getStoreDir() + "appinfo.data") & deleteFile(getStoreDir() + "patchinfo.data")) & deleteFile(getStoreDir() + "patchresult.data");
        HotfixLogger.info("remove all data store done, success=" + deleted);
    }

    public static synchronized boolean hasStoredData() {
        // Stored data counts as present when the app and patch info both exist; a missing patch
        // result does not matter.
        return fileExists(getStoreDir() + "appinfo.data") && fileExists(getStoreDir() + "patchinfo.data");
    }

    private static void writeObject(String path, Object value) {
        File ensureFile = PatchApi.ensureFile(path, false);
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(ensureFile));
            // Overwrites any previous contents of the file with the new object.
            objectOutputStream.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(objectOutputStream);
        }
    }

    private static Object readObject(String path) {
        ObjectInputStream objectInputStream = null;
        Object value = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            objectInputStream = new ObjectInputStream(new FileInputStream(file));
            value = objectInputStream.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(objectInputStream);
        }
        return value;
    }

    private static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            // A file that is already missing counts as deleted, so clearing an empty store reports
            // success.
            if (!file.exists() || file.delete()) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
