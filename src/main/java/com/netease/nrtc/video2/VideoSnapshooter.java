/*
 * Receives snapshot pixels from native code, can write them as a JPEG under the app's external
 * snapshot folder, and reports the result to a SnapshotCallback along with the session id.
 * onSnapshotData drives the flow: it calls saveSnapshot only when save is true, and reports
 * success only when a non-empty path comes back.
 */
package com.netease.nrtc.video2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.nrtc.annotation.Keep;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.PermissionUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频截帧功能
 */
public final class VideoSnapshooter {

    /**
     * Shared by all instances, so file names made within the same second stay distinct.
     */
    private static AtomicInteger counter = new AtomicInteger(0);
    private Context context;
    private long sessionId;
    private SnapshotCallback callback;

    public VideoSnapshooter(Context context, long sessionId, SnapshotCallback callback) {
        this.context = context;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    public interface SnapshotCallback {
        void onSnapshot(long sessionId, boolean success, String path);
    }

    // jni callback
    @Keep
    private void onSnapshotData(boolean save, ByteBuffer data, int width, int height) {
        String path = null;
        if (save) {
            path = saveSnapshot(context, data, width, height);
        }
        // With no callback the result is dropped; when save is false the callback still runs and
        // reports failure with a null path.
        if (callback != null) {
            if (!TextUtils.isEmpty(path)) {
                callback.onSnapshot(sessionId, true, path);
            } else {
                callback.onSnapshot(sessionId, false, null);
            }
        }
    }

    private String saveSnapshot(Context context, ByteBuffer data, int width, int height) {
        String path = null;
        // Saving needs write permission and an available external files directory; otherwise path
        // stays null and the method returns before handling the pixels.
        if (PermissionUtils.hasWriteStoragePermission(context) && context.getExternalFilesDir("snapshot") != null) {
            File filesDir = context.getExternalFilesDir("snapshot");
            String dirPath = null;
            if (filesDir != null) {
                dirPath = filesDir.getAbsolutePath();
            }
            if (!TextUtils.isEmpty(dirPath)) {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                String time = sf.format(new Date());
                String pathName = dirPath + "/snapshot_" + time + "_" + counter.getAndIncrement() + ".jpeg"; // 防同名
                File file = new File(pathName);
                if (file.exists()) {
                    file.delete();
                }
                path = file.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(path)) {
            OrcTrace.logError("Snapshooter_J", sessionId, "snapshot path is null");
            return null;
        }
        // RGB_565 uses two bytes per pixel, so data must hold at least width*height*2 bytes; the
        // rewind makes the copy start at its first byte.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        data.rewind();
        bitmap.copyPixelsFromBuffer(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG is encoded fully in memory at quality 100 before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(path));
            bos.write(baos.toByteArray());
            bos.flush();
            bos.close();
            return path;
        } catch (Exception e) {
            // Any failure while writing returns null, which onSnapshotData reports as a failed
            // snapshot.
            return null;
        } finally {
            try {
                baos.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Recycled whatever the outcome of the write, to free the pixel memory.
            bitmap.recycle();
        }
    }
}
