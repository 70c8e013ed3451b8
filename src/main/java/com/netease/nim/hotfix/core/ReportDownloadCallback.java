/*
 * Handles the server's reply to a download statistics report by logging whether it was accepted.
 * Neither outcome changes any state, and a lost report is not sent again.
 */
package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.callback.ResponseCallback;
import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.core.model.Response;

final class ReportDownloadCallback implements ResponseCallback {
    ReportDownloadCallback(ReportDownloadTask task) {
    }

    @Override
    public final void onSuccess(Object o) {
        Response response = (Response) o;
        // isSuccess picks the log line, and getErrorInFo supplies the server's reason.
        if (response.isSuccess()) {
            HotfixLogger.info("report download success");
        } else {
            HotfixLogger.info("report download failed, " + response.getErrorInFo());
        }
    }

    @Override
    public final void onFailure(ErrorResult errorResult) {
        HotfixLogger.info("report download result failed, " + errorResult);
    }
}
