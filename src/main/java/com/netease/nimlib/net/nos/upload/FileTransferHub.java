/*
 * Queues file uploads and runs them one at a time on a single-thread executor. Each upload adds a
 * TransferTask to the shared pending list and submits a runnable that runs whichever task is at
 * the head. So uploads run in the order queued, not necessarily by the runnable that queued them.
 * The running flag brackets each run.
 */
package com.netease.nimlib.net.nos.upload;

import com.netease.nimlib.net.nos.upload.worker.UploadWorker;
import com.netease.nimlib.service.MsgTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The file uploads, run one at a time: the queued ones wait in {@link #pendingTasks} (hold it
 * while using it) and {@link #running} is set while one runs.
 */
public final class FileTransferHub {
    public static final class Holder {
        /**
         * Created when Holder is initialized, which happens on the first getInstance call.
         */
        private static final FileTransferHub INSTANCE = new FileTransferHub();

        public static FileTransferHub getInstance() {
            return INSTANCE;
        }
    }

    public final List<Runnable> pendingTasks = new ArrayList<>();

    public final AtomicBoolean running = new AtomicBoolean();

    /**
     * One thread, so an upload's worker starts only after the previous one has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FileTransferHub() {
    }

    /**
     * Queues the upload of the file (md5 may be null: the worker computes it; a null extension is
     * the file name's). The callback gets the outcome; the caller completes its task from there.
     */
    public TransferTask upload(String path, String md5, String extension, MsgTask task, FileTransferCallback callback) {
        TransferTask transfer = new TransferTask(path, md5, extension, callback);
        synchronized (pendingTasks) {
            pendingTasks.add(transfer);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (pendingTasks) {
                    // An aborted upload left the queue already.
                    if (pendingTasks.isEmpty()) {
                        return;
                    }
                    // Takes the oldest pending task; with one runnable per queued upload, uploads
                    // run first in, first out.
                    next = pendingTasks.remove(0);
                }
                running.set(true);
                try {
                    next.run();
                } finally {
                    running.set(false);
                }
            }
        });
        return transfer;
    }

    /**
     * One upload; {@link #worker} is set once it runs.
     */
    public static final class TransferTask implements Runnable {
        private final String path;
        private final String md5;
        private final String extension;
        private final FileTransferCallback callback;
        /**
         * Volatile, so threads other than the executor's see the worker, and its request, once run
         * has set it; it stays null until then.
         */
        public volatile UploadWorker worker;

        TransferTask(String path, String md5, String extension, FileTransferCallback callback) {
            this.path = path;
            this.md5 = md5;
            this.extension = extension;
            this.callback = callback;
        }

        @Override
        public void run() {
            worker = new UploadWorker(path, md5, extension, callback);
            worker.run();
        }
    }
}
