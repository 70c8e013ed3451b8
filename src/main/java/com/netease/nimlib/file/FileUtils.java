/*
 * Offers static helpers for copying, creating and checking files, scheduling their deletion, and
 * saving a bitmap as JPEG. Failures are signalled by -1, null or false rather than by exceptions.
 */
package com.netease.nimlib.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileUtils {

    /**
     * 复制文件
     * @param sourcePath  源文件路径
     * @param targetPath  目标文件路径
     */
    public static long copyFile(String sourcePath, String targetPath) {
        // An empty path on either side, or a missing source, yields -1 before any file is opened.
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            return -1;
        }
        File file = new File(sourcePath);
        if (!file.exists()) {
            return -1;
        }
        // Copying a path onto itself is skipped, and the method only reports the source length.
        if (sourcePath.equals(targetPath)) {
            return file.length();
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(file).getChannel();
            // createFile makes missing parent directories before the output stream opens, and the
            // stream truncates an existing target.
            outputChannel = new FileOutputStream(createFile(targetPath)).getChannel();
            // Copies through a 4 KB direct buffer: read fills it, flip exposes the bytes read,
            // write sends them, and clear readies it for the next read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(4 << 10);
            while (true) {
                int count = inputChannel.read(buffer);
                if (count == -1) {
                    break;
                }
                buffer.flip();
                outputChannel.write(buffer);
                buffer.clear();
            }
            // The result is the source file's length, not a count of bytes written.
            return file.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建文件
     */
    public static File createFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        // Missing parent directories are created first.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            // A partly created file is removed when creation throws, and the caller gets null.
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * 在JVM退出时删除文件
     */
    public static void deleteOnExit(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // Deletion happens only when the VM exits normally, and only if the file exists now.
        file.deleteOnExit();
    }

    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(path));
            // Encodes as JPEG at quality 80 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            // Once a bitmap and a path are given, the bitmap is recycled whether or not saving
            // worked, so the caller must not draw it afterwards.
            bitmap.recycle();
        }
    }

}
