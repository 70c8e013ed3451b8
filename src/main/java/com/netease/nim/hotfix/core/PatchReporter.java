/*
 * Ends the current check and sends its outcome to the server. A failed download ends the check at
 * once, while a successful download leaves it running; an apply result always ends it. Each server
 * report is posted to the main looper, and only a successful apply report clears PatchStore, so
 * stored data survives failed reports. savePatchResult separately persists an outcome with a
 * timestamp.
 */
package com.netease.nim.hotfix.core;

import android.os.Handler;

import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.core.model.Response;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.http.callback.ResultCallback;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.ResponseCode;

public class PatchReporter {

    /**
     * A nonzero code ends the check immediately. Code 0 leaves the check open, so only a later
     * apply result or failure ends it. The server report is sent in both cases.
     */
    static void reportDownloadResult(final int code, final String msg) {
        if (0 != code) {
            HotfixManager.onPatchCallbackDone(code, msg);
        }
        HotfixLogger.debug("report download result, code=" + code + ", msg=" + msg);
        // With no main handler, nothing is reported, and nothing here retries.
        Handler handler = HotfixManager.getMainHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HotfixApi.reportDownload(code, msg, new ResultCallback() {
                        @Override
                        public void onSuccess(Object body) {
                            Response value = (Response) body;
                            if (value.isSuccess()) {
                                HotfixLogger.info("report download success");
                            } else {
                                HotfixLogger.info("report download failed, " + value.getErrorInFo());
                            }
                        }

                        @Override
                        public void onError(ApiException exception) {
                            HotfixLogger.info("report download result failed, " + exception);
                        }
                    });
                }
            });
        }
    }

    public static void reportApplyResult(int code, String msg) {
        // An already-applied patch is treated as success. code becomes 0 and msg becomes null,
        // both for the caller's callback and for the server report.
        if (code == ResponseCode.PATCH_CHECK_PATCH_ALREADY_APPLY) {
            HotfixLogger.info("patch has already applied, return success");
            code = 0;
            msg = null;
        }
        HotfixManager.onPatchCallbackDone(code, msg);
        HotfixLogger.debug("report patch apply result, code=" + code + ", msg=" + msg);
        // Copies are needed because the anonymous Runnable can only capture effectively final
        // locals, and code and msg were reassigned above.
        final int resultCode = code;
        final String resultMsg = msg;
        Handler handler = HotfixManager.getMainHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HotfixApi.reportApply(resultCode, resultMsg, new ResultCallback() {
                        @Override
                        public void onSuccess(Object body) {
                            Response value = (Response) body;
                            if (value.isSuccess()) {
                                HotfixLogger.info("report patch apply result success");
                                // Cleared only after the server acknowledges the report.
                                // HotfixApi.report reads app and patch info from PatchStore, so
                                // clearing it before the report is built would drop the report.
                                PatchStore.clearAllData();
                            } else {
                                HotfixLogger.info("report patch apply result failed, " + value.getErrorInFo());
                            }
                        }

                        @Override
                        public void onError(ApiException exception) {
                            HotfixLogger.info("report patch apply result failed, " + exception);
                        }
                    });
                }
            });
        }
    }

    public static void savePatchResult(int code, String msg) {
        PatchResult patchResult = new PatchResult();
        patchResult.code = code;
        patchResult.msg = msg;
        // Wall-clock milliseconds since the epoch.
        patchResult.time = System.currentTimeMillis();
        PatchStore.savePatchResult(patchResult);
    }
}
