package com.netease.nim.hotfix.core.tinker;

import android.os.MessageQueue.IdleHandler;

import com.tencent.tinker.lib.util.UpgradePatchRetry;

final class PatchRetryIdleHandler implements IdleHandler {
    private TinkerLoadReporter reporter;

    PatchRetryIdleHandler(TinkerLoadReporter tinkerLoadReporter) {
        this.reporter = tinkerLoadReporter;
    }

    public final boolean queueIdle() {
        UpgradePatchRetry.getInstance(this.reporter.context).onPatchRetryLoad();
        return false;
    }
}
