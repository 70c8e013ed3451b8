package com.netease.nim.hotfix.core.storage;

import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 补丁设置
 */

public class PatchStore extends FileStorage {

    public static synchronized AppInfo getAppInfo() {
        String path = getStorageDir() + "appinfo.data";
        return (AppInfo) readObjectFile(path);
    }

    public static synchronized PatchInfo getPatchInfo() {
        String path = getStorageDir() + "patchinfo.data";
        return (PatchInfo) readObjectFile(path);
    }

    public static synchronized PatchResult getPatchResult() {
        String path = getStorageDir() + "patchresult.data";
        return (PatchResult) readObjectFile(path);
    }

    public static synchronized void saveAppInfo(AppInfo appInfo) {
        String path = getStorageDir() + "appinfo.data";
        writeObjectFile(path, appInfo);
    }

    public static synchronized void savePatchInfo(PatchInfo patchInfo) {
        String path = getStorageDir() + "patchinfo.data";
        writeObjectFile(path, patchInfo);
    }

    public static synchronized void savePatchResult(PatchResult result) {
        String path = getStorageDir() + "patchresult.data";
        writeObjectFile(path, result);
    }

    public static synchronized void clearAllData() {
        boolean deleteAll = true;
        String path = getStorageDir() + "appinfo.data";
        deleteAll &= deleteFile(path);
        path = getStorageDir() + "patchinfo.data";
        deleteAll &= deleteFile(path);
        path = getStorageDir() + "patchresult.data";
        deleteAll &= deleteFile(path);
        HotfixLogger.info("remove all data store done, success=" + deleteAll);
    }

    public static synchronized boolean hasStoredData() {
        String path = getStorageDir() + "appinfo.data";
        boolean exist = fileExists(path);
        path = getStorageDir() + "patchinfo.data";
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
