/*
 * Pulls the extension out of a file name or a path.
 */
package com.netease.nimlib.util;

/**
 * File name extensions.
 */
public final class FileExtensions {
    private FileExtensions() {
    }

    /**
     * The extension of the file name without the dot, or "" when it has none.
     */
    public static String getExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so "a.b/c" gives "". "c." gives ""
        // too, because its extension is empty.
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1);
    }
}
