/*
 * Runs file downloads over HTTP. add records a task under its URL and hands it to a cached thread
 * pool. There, download fetches the URL with OkHttp, streams the body into a temp file and reports
 * start, total, progress and one final callback. Cancelling sets a flag on the task and uses an
 * abort hook that cancels the OkHttp call; the worker checks the flag between reads. Every path
 * that ends a task removes it from the URL map, and the URL's entry goes once its last task does.
 */
package com.netease.nimlib.transfer.file.download;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The file downloads in progress, grouped by URL; hold {@link #lock} while using {@link #tasks}.
 * Each task downloads to a ".tmp" file beside its path, which is renamed to the path when done.
 */
public final class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public final Object lock = new Object();

    /**
     * URL to the tasks that download it.
     */
    public final Map<String, List<DownloadTask>> tasks = new HashMap<>();

    private final OkHttpClient client = new OkHttpClient();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the download.
     */
    public void add(final DownloadTask task) {
        // The task is listed before its worker starts, so a remove that arrives early still finds
        // it.
        synchronized (lock) {
            List<DownloadTask> list = tasks.get(task.url);
            if (list == null) {
                list = new ArrayList<>();
                tasks.put(task.url, list);
            }
            list.add(task);
        }
        // A cached pool gives each download its own thread when none is idle, so one slow download
        // does not hold back the others.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    /**
     * Cancels the task and forgets it.
     */
    public void remove(DownloadTask task) {
        // The flag is set first to cover a worker that has not made its request yet: download
        // checks it right after creating the abort hook.
        task.canceled = true;
        if (task.request != null) {
            task.request.abort();
        }
        forget(task);
    }

    /**
     * Forgets the tasks of the URL.
     */
    public void remove(String url) {
        synchronized (lock) {
            tasks.remove(url);
        }
    }

    private void forget(DownloadTask task) {
        synchronized (lock) {
            List<DownloadTask> list = tasks.get(task.url);
            // Removal is by identity among the URL's tasks. A task that is not listed, or was
            // already forgotten, changes nothing, so calling forget twice does no harm.
            if (list != null && list.remove(task) && list.isEmpty()) {
                tasks.remove(task.url);
            }
        }
    }

    private void download(DownloadTask task) {
        final Call call = client.newCall(new Request.Builder().url(task.url).build());
        // The hook is published before the cancel check. A remove that lands after this line
        // therefore aborts the call even when it raced with the check.
        task.request = new AbortableFuture<Void>() {
            @Override
            public boolean abort() {
                call.cancel();
                return true;
            }

            @Override
            public void setCallback(RequestCallback<Void> callback) {
            }
        };
        if (task.canceled) {
            task.callback.onCancel();
            forget(task);
            return;
        }
        task.callback.onStart();
        File tmp = new File(task.path + ".tmp");
        boolean done = false;
        try (Response response = call.execute()) {
            // Any status other than 200 skips the body and ends as a failure below, with done
            // still false.
            if (response.code() == 200) {
                // contentLength is -1 when the size is unknown, so setTotal only ever gets a real
                // size.
                long total = response.body().contentLength();
                if (total >= 0) {
                    task.callback.setTotal(total);
                }
                File parent = tmp.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[16384];
                    long received = 0;
                    int n;
                    // The flag is tested before each read, so a cancel takes effect at the next
                    // buffer; read returning -1 at end of stream ends the loop.
                    while (!task.canceled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        received += n;
                        task.callback.onProgress(received);
                    }
                }
                // The rename runs only when the task was not cancelled. If the rename fails, the
                // download counts as failed and the temp file is deleted.
                done = !task.canceled && tmp.renameTo(new File(task.path));
            }
        } catch (IOException e) {
            // Failed or cancelled: told below.
        }
        // The task is forgotten before the final callback, so that callback never sees this task
        // still listed.
        forget(task);
        if (done) {
            task.callback.onFinish();
        } else {
            // Leaves no partial temp file behind after a failure or a cancel.
            tmp.delete();
            if (task.canceled) {
                task.callback.onCancel();
            } else {
                task.callback.onFail();
            }
        }
    }
}
