package com.netease.nim.hotfix.http;

import java.io.File;

import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.ResponseCode;

final class DownloadSuccessTask implements Runnable {
    private File file;
    private DownloadCallback owner;

    DownloadSuccessTask(DownloadCallback owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    /**
     * A null file means an error status or a failed write, so failure code -2 is reported with no
     * message.
     */
    public final void run() {
        if (file != null) {
            owner.listener.onSuccess(file);
        } else {
            owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_IO_ERROR, null));
        }
    }
}
