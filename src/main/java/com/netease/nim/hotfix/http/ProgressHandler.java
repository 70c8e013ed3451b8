/*
 * Delivers download progress percentages sent by DownloadCallback to its listener on the looper
 * given at construction; the boxed Integer in msg.obj is unboxed for onProgress, and other message
 * codes are ignored.
 */
package com.netease.nim.hotfix.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ProgressHandler extends Handler {
    static final int DOWNLOAD_PROGRESS_REFRESH = 0x01;

    private DownloadCallback downloader;

    ProgressHandler(DownloadCallback downloader, Looper looper) {
        super(looper);
        this.downloader = downloader;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case DOWNLOAD_PROGRESS_REFRESH:
                downloader.listener.onProgress((int) msg.obj);
                break;

            default:
                break;
        }
    }
}
