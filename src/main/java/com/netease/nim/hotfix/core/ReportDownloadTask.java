/*
 * Sends the download statistics report with the stored code and message when run on the main
 * thread.
 */
package com.netease.nim.hotfix.core;

final class ReportDownloadTask implements Runnable {
    private int code;
    private String msg;

    ReportDownloadTask(int c, String err) {
        code = c;
        msg = err;
    }

    @Override
    public final void run() {
        PatchApi.reportDownload(code, msg, new ReportDownloadCallback(this));
    }
}
