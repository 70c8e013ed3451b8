package com.netease.nimlib.transfer.file.download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file downloads in progress, grouped by URL; hold {@link #lock} while using {@link #tasks}.
 */
public final class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public final Object lock = new Object();

    /**
     * URL to the tasks that download it.
     */
    public final Map<String, List<DownloadTask>> tasks = new HashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the tasks of the URL.
     */
    public void remove(String url) {
        synchronized (lock) {
            tasks.remove(url);
        }
    }
}
