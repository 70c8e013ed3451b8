/*
 * Singleton that resolves the SDK's folders under the app's private files folder, as nim/<folder>
 * per LogType.
 */
package com.netease.nimlib.storage.dir;

import com.netease.nimlib.NimClient;

import java.io.File;

/**
 * Finds the folders the SDK writes its files to, under the app's private files folder.
 */
public final class LogFactory {
    private static final LogFactory instance = new LogFactory();

    public static LogFactory getInstance() {
        return instance;
    }

    /**
     * The absolute path of the type's folder, created when missing.
     */
    public String getPath(LogType type) {
        File dir = new File(NimClient.getContext().getFilesDir(), "nim/" + type.folder);
        // Creates nim/ and the subfolder on first use; an existing folder is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
