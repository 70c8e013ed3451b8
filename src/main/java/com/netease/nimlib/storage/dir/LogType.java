/*
 * Each constant names its subfolder, which LogFactory.getPath places under nim/.
 */
package com.netease.nimlib.storage.dir;

/**
 * Kinds of files the SDK writes, each in its own folder.
 */
public enum LogType {
    TYPE_LOG("log");

    final String folder;

    LogType(String folder) {
        this.folder = folder;
    }
}
