/*
 * Gives the file stores a shared base: the patch directory from TinkerPatchManager as the place
 * for their record files, and a close helper that logs and swallows IOException.
 */
package com.netease.nim.hotfix.core.store;

import com.netease.nim.hotfix.core.TinkerPatchManager;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base of the file stores. Every record is a file in the patch directory, which the main process
 * and the patch process share.
 */
public class FileStoreBase {

    /**
     * The patch directory, ending in a separator. Needs installTinker to have run.
     */
    protected static String getStoreDir() {
        return TinkerPatchManager.getInstance().getPatchDirectory();
    }

    protected static void closeQuietly(Closeable closeable) {
        // Null is accepted, so callers can close in a finally block whether or not the stream was
        // opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
