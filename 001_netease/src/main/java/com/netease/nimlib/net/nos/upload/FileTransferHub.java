package com.netease.nimlib.net.nos.upload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The file uploads: the queued ones wait in {@link #pendingTasks} (hold it
 * while using it) and {@link #running} is set while one runs.
 */
public final class FileTransferHub {
    public static final class Holder {
        private static final FileTransferHub INSTANCE = new FileTransferHub();

        public static FileTransferHub getInstance() {
            return INSTANCE;
        }
    }

    public final List<Runnable> pendingTasks = new ArrayList<>();

    public final AtomicBoolean running = new AtomicBoolean();

    private FileTransferHub() {
    }
}
