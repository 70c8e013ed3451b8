/*
 * Small helpers that create a file's missing parent directory, and optionally the empty file
 * itself, or create a missing directory. They use mkdir when the grandparent exists and mkdirs
 * otherwise.
 */
package com.netease.nim.hotfix.util;

import com.netease.nim.hotfix.logging.HotfixLogger;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * 创建相应的目录和文件
     * @param createAnyway  是否必须创建，若true，文件必定存在，若没有信息，内部将会创建普通空文件
     */
    public static File createFile(String path, boolean createAnyway) {
        // Always returns the File object, even when creation failed. IO errors are printed and
        // swallowed, so callers must check exists() themselves.
        File file = new File(path);
        try {
            File parentDir = file.getParentFile();
            if (parentDir == null) {
                return file;
            }
            if (!parentDir.exists()) {
                if (parentDir.getParentFile().exists()) {
                    parentDir.mkdir();
                } else {
                    parentDir.mkdirs();
                }
            }
            if (file.exists()) {
                return file;
            }
            // With createAnyway false, only the parent directories are made.
            if (createAnyway) {
                boolean success = file.createNewFile();
                if (!success) {
                    HotfixLogger.debug("can not create file, path=" + file.getCanonicalPath());
                }
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        }
    }

    /**
     * 创建目录，如果不存在
     */
    public static boolean mkdirsIfAbsent(String dir) {
        // True when the directory already existed. Otherwise this is the result of mkdir or
        // mkdirs, which is false if creation failed.
        boolean success = true;
        File directory = new File(dir);
        if (!directory.exists()) {
            if (directory.getParentFile().exists()) {
                success = directory.mkdir();
            } else {
                success = directory.mkdirs();
            }
        }
        return success;
    }
}
