/*
 * Saves a download response body to the holder's file path, reporting progress and the result to a
 * ProgressCallback on the main thread. Reading happens on OkHttp's callback thread; each chunk
 * sends a progress message and the outcome is then posted to the same main-thread handler, so
 * onSuccess or onError comes after the last onProgress.
 */
package com.netease.nim.hotfix.http.response;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.nim.hotfix.http.callback.ProgressCallback;
import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.sdk.ResponseCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadCallback implements Callback {

    private ProgressCallback callback;
    private String filePath;
    private Handler handler;

    public DownloadCallback(RequestHolder holder) {
        // The holder's callback must be a ProgressCallback, or this cast throws ClassCastException.
        this.callback = (ProgressCallback) holder.callback;
        this.filePath = holder.filePath;
        // Bound to the main looper so every callback method runs on the UI thread; a message with
        // what 1 carries a boxed percentage.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        callback.onProgress((int) msg.obj);
                        break;
                }
            }
        };
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new ApiException(ResponseCode.DOWNLOAD_NETWORK_ERROR, e.getMessage()));
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) {
        // Blocks this callback thread until the whole body is written; null means the download
        // failed.
        final File file = downloadToFile(response);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    callback.onSuccess(file);
                } else {
                    callback.onError(new ApiException(ResponseCode.DOWNLOAD_IO_ERROR, null));
                }
            }
        });
    }

    private File downloadToFile(Response response) {
        if (response == null) {
            return null;
        }
        File file = null;
        InputStream is = null;
        // Bytes are copied 2048 at a time, with one progress message per read.
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            // An error status such as 404 carries an error page, not the patch file.
            if (!response.isSuccessful()) {
                return null;
            }
            // Creates the parent directory and an empty file first, so the stream opens on an
            // existing path.
            prepareFile(filePath);
            file = new File(filePath);
            // A 206 answers the Range of a partial file, so its bytes go after it; a 200 is the
            // whole file.
            fos = new FileOutputStream(file, response.code() == 206);
            is = response.body().byteStream();
            // Held as a double so the division below is not integer division: 1024 of 4096 bytes
            // gives 0.25 * 100 = 25.
            double total = response.body().contentLength();

            int sum = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                int progress = (int) (sum / total * 100);
                handler.obtainMessage(1, progress).sendToTarget();
            }
            fos.flush();
        } catch (Exception e) {
            // Any failure while writing, including a missing body, yields null and so
            // DOWNLOAD_IO_ERROR.
            file = null;
        }finally {
            try {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on every path, including the early return for an error status, so the
            // connection is released.
            response.close();
        }
        return file;
    }

    private void prepareFile(String path) {
        // Takes everything up to and including the last slash, e.g. /a/b/p.apk gives /a/b/.
        File dir = new File(path.substring(0, path.lastIndexOf("/") + 1));
        File f = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
