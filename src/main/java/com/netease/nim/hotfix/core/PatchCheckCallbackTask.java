package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.sdk.PatchCallback;

final class PatchCheckCallbackTask implements Runnable {
    private int code;
    private String msg;
    private PatchCallback callback;

    PatchCheckCallbackTask(int c, String err) {
        code = c;
        msg = err;
        callback = HotfixSdk.instance.patchCallback;
    }

    @Override
    public final void run() {
        HotfixLogger.info("reply patch callback, check update done!");
        // The callback is the one of the check that posted this. Code 0 means success, anything
        // else failure.
        if (code != 0) {
            callback.onFailed(code, msg);
        } else {
            callback.onSuccess();
        }
    }
}
