/*
 * Saves AppInfo, PatchInfo and PatchResult as Java-serialized objects, each in its own fixed file
 * under the store directory. Every public method synchronizes on the class, so reads, writes and
 * deletes never interleave within the process. A read returns null when its file is absent or
 * cannot be deserialized. Write failures are only printed, so a caller notices them only through a
 * later null read.
 */
package com.netease.nim.hotfix.core.storage;

import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.core.store.FileStoreBase;
import com.netease.nim.hotfix.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 补丁设置
 */

public class PatchStore extends FileStoreBase {

    public static synchronized AppInfo getAppInfo() {
        String path = getStoreDir() + "appinfo.data";
        // After type erasure the cast happens here, so a file holding another type throws
        // ClassCastException from this method instead of returning null.
        return (AppInfo) readObjectFile(path);
    }

    public static synchronized PatchInfo getPatchInfo() {
        String path = getStoreDir() + "patchinfo.data";
        return (PatchInfo) readObjectFile(path);
    }

    public static synchronized PatchResult getPatchResult() {
        String path = getStoreDir() + "patchresult.data";
        return (PatchResult) readObjectFile(path);
    }

    public static synchronized void saveAppInfo(AppInfo appInfo) {
        String path = getStoreDir() + "appinfo.data";
        writeObjectFile(path, appInfo);
    }

    public static synchronized void savePatchInfo(PatchInfo patchInfo) {
        String path = getStoreDir() + "patchinfo.data";
        writeObjectFile(path, patchInfo);
    }

    public static synchronized void savePatchResult(PatchResult result) {
        String path = getStoreDir() + "patchresult.data";
        writeObjectFile(path, result);
    }

    public static synchronized void clearAllData() {
        boolean deleteAll = true;
        String path = getStoreDir() + "appinfo.data";
        // A missing file counts as deleted; the combined flag is only logged, and one failed
        // delete does not stop the others.
        deleteAll &= deleteFile(path);
        path = getStoreDir() + "patchinfo.data";
        deleteAll &= deleteFile(path);
        path = getStoreDir() + "patchresult.data";
        deleteAll &= deleteFile(path);
        HotfixLogger.info("remove all data store done, success=" + deleteAll);
    }

    public static synchronized boolean hasStoredData() {
        String path = getStoreDir() + "appinfo.data";
        // Both the app info and the patch info files must exist; patchresult.data is not checked,
        // so a stored result on its own reports false.
        boolean exist = fileExists(path);
        path = getStoreDir() + "patchinfo.data";
        exist &= fileExists(path);
        return exist;
    }

    private static void writeObjectFile(String path, Object object) {
        File file = FileUtil.createFile(path, false);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(oos);
        }
    }

    private static <T> T readObjectFile(String path) {
        T value = null;
        ObjectInputStream ois = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            ois = new ObjectInputStream(new FileInputStream(file));
            // Catching Throwable turns I/O errors, missing classes and corrupt streams into the
            // same null return.
            value = (T) ois.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ois);
        }
        return value;
    }

    private static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            // Returns true when there is nothing to delete; false comes only from a failed
            // File.delete or a thrown exception.
            return file.exists() ? file.delete() : true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

}
