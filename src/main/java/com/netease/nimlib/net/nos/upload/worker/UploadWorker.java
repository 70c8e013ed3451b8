/*
 * Builds the PUT request when constructed and executes it in run, on the caller's thread. The body
 * streams the file from disk and reports progress per chunk. run turns the response or failure
 * into exactly one outcome callback.
 */
package com.netease.nimlib.net.nos.upload.worker;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.encrypt.Md5Util;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.net.nos.upload.FileTransferCallback;
import com.netease.nimlib.net.nos.url.NosUrlHelper;
import com.netease.nimlib.transfer.file.upload.client.UploadClient;
import com.netease.nimlib.util.FileExtensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Uploads one file: PUT http://{nosUpload}/{appKey}/{md5}.{ext} with the file as the body. The
 * server answers 200 with the name it stored the file under, whose URL is the result.
 */
public final class UploadWorker {
    public static final String TAG = "UploadWorker";

    /**
     * The HTTP call; cancelling it fails the upload without a code.
     */
    public final Call request;

    private final FileTransferCallback callback;

    private final File file;

    /**
     * A null extension is taken from the file's name.
     */
    public UploadWorker(String path, String md5, String extension, FileTransferCallback callback) {
        this.callback = callback;
        file = new File(path);
        // The stored name is the md5 plus the extension: md5 "abc" with extension "jpg" gives
        // "abc.jpg", and an empty extension gives a bare "abc".
        String name = md5 != null ? md5 : Md5Util.getFileMd5(path);
        if (extension == null) {
            extension = FileExtensions.getExtension(file.getName());
        }
        if (!extension.isEmpty()) {
            name += "." + extension;
        }
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                // Given up front, so OkHttp sends a fixed Content-Length rather than a chunked
                // body.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = file.length();
                long sent = 0;
                // Reads in 16 KiB chunks and reports after each write; with full reads, a
                // 40000-byte file reports 16384, 32768 and then 40000 of 40000.
                byte[] buffer = new byte[16384];
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        UploadWorker.this.callback.onProgress(sent, total);
                    }
                }
            }
        };
        String url = "http://" + NimClient.getConfig().serverAddresses.nosUpload + "/"
                + NimClient.getConfig().appKey + "/" + name;
        // Created here but not executed, so the call can be cancelled before run starts.
        request = UploadClient.get().newCall(new Request.Builder().url(url).put(body).build());
    }

    public void run() {
        // A call cancelled before it ran fails without a code, like one cancelled mid-transfer.
        if (request.isCanceled()) {
            callback.onFailure();
            return;
        }
        // A file that can't be read fails before the request, which would send it as empty.
        if (!file.isFile() || !file.canRead()) {
            callback.onFailure(400);
            return;
        }
        try (Response response = request.execute()) {
            if (response.code() == 200) {
                callback.onSuccess(NosUrlHelper.build(response.body().string(), NimClient.getConfig().appKey));
            } else {
                // Any status other than 200 is passed on as the failure code.
                callback.onFailure(response.code());
            }
        } catch (IOException e) {
            Logger.i(TAG, "upload failed: " + e);
            // The failed exchange's connection may hold an answer nobody read: no later upload reuses it.
            UploadClient.get().release();
            // A cancelled call makes execute throw, so this check tells a cancel (no code) from a
            // network failure (400).
            if (request.isCanceled()) {
                callback.onFailure();
            } else {
                callback.onFailure(400);
            }
        }
    }
}
