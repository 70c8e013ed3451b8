/*
 * Saves an HTTP response body to a file on OkHttp's callback thread and moves every result to the
 * main looper: progress as ProgressHandler messages, then one DownloadSuccessTask or
 * DownloadFailureTask. A 206 answer is appended to the existing file and any other success status
 * overwrites it.
 */
package com.netease.nim.hotfix.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.callback.DownloadListener;

public final class DownloadCallback implements Callback {
    /**
     * Package-private so the posted tasks and ProgressHandler can call it on the main thread.
     */
    DownloadListener listener;
    private String path;
    private Handler handler;

    public DownloadCallback(HotfixLogger logger) {
        // The logger's callback must be a DownloadListener or this cast throws, and its filePath is
        // the target file.
        this.listener = (DownloadListener) logger.callback;;
        this.path = logger.filePath;
        this.handler = new ProgressHandler(this, Looper.getMainLooper());
    }

    public final void onFailure(Call call, IOException e) {
        handler.post(new DownloadFailureTask(this, e));
    }

    public final void onResponse(Call call, Response response) {
        // The body is fully written on this thread before the result is posted, so the listener
        // gets the file only after writing ends.
        File file = writeToFile(response);
        handler.post(new DownloadSuccessTask(this, file));
    }

    private File writeToFile(Response response) {
        if (response == null) {
            return null;
        }

        java.io.InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[2048];
        int len = 0;
        File file = null;

        try {
            // An error status such as 404 carries an error page, not the patch file.
            if (!response.isSuccessful()) {
                return null;
            }
            String path = this.path;

            // The directory part is everything up to and including the last slash, and it is
            // created when missing.
            File dir = new File(path.substring(0, path.lastIndexOf("/") + 1));
            File temp = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!temp.exists()) {
                try {
                    temp.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A 206 answers the Range of a partial file, so its bytes go after it; a 200 is the
            // whole file.
            file = new File(path);
            fos = new FileOutputStream(file, response.code() == 206);
            is = response.body().byteStream();
            // contentLength is the length of this response only, so for a resumed download
            // progress counts the remaining range: with 4000 bytes left, 2000 read gives 50.
            // Holding it as a double keeps the division fractional.
            double total = response.body().contentLength();
            int sum = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                int progress = (int) (sum / total * 100);
                handler.obtainMessage(ProgressHandler.DOWNLOAD_PROGRESS_REFRESH, progress).sendToTarget();
            }
            fos.flush();
        } catch (Exception e) {
            // Bytes already written stay in the file, so its shorter length can lead HotfixHandler
            // to resume it with a Range request.
            file = null;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Also runs on the early return for an error status, so the response is closed on
            // every path past the null check.
            response.close();
        }
        return file;
    }
}
