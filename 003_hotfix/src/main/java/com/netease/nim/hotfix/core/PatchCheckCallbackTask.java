package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.log.HotfixLogger;

final class PatchCheckCallbackTask implements Runnable {
    private int code;
    private String msg;

    PatchCheckCallbackTask(int c, String err) {
        code = c;
        msg = err;
    }

    @Override
    public final void run() {
        HotfixLogger.info("reply patch callback, check update done!");
        // The callback is read from HotfixSdk when this runs, not when it was posted. Code 0 means
        // success, anything else failure.
        if (code != 0) {
            HotfixSdk.instance.patchCallback.onFailed(code, msg);
        } else {
            HotfixSdk.instance.patchCallback.onSuccess();
        }
    }
}
