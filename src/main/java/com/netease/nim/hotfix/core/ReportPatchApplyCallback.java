/*
 * Handles the reply to an apply statistics report. Only a reply the server marks successful clears
 * the locally stored hotfix data, so a failed report leaves that data in place.
 */
package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.callback.ResponseCallback;
import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.core.model.Response;

final class ReportPatchApplyCallback implements ResponseCallback {
    ReportPatchApplyCallback(ReportPatchApplyTask task) {
    }

    @Override
    public final void onSuccess(Object o) {
        Response response = (Response) o;
        if (response.isSuccess()) {
            HotfixLogger.info("report patch apply result success");
            LocalDataStore.clearAll();
        } else {
            HotfixLogger.info("report patch apply result failed, " + response.getErrorInFo());
        }
    }

    @Override
    public final void onFailure(ErrorResult errorResult) {
        // A transport failure is only logged, and the stored data stays.
        HotfixLogger.info("report patch apply result failed, " + errorResult);
    }
}
