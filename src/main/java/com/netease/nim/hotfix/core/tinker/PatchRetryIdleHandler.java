/*
 * Idle handler that loads Tinker's pending patch retry once the main thread's message queue goes
 * idle, keeping that work off the busy startup path.
 */
package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.os.MessageQueue.IdleHandler;

import com.tencent.tinker.lib.util.UpgradePatchRetry;

final class PatchRetryIdleHandler implements IdleHandler {
    private Context context;

    PatchRetryIdleHandler(Context context) {
        this.context = context;
    }

    public final boolean queueIdle() {
        UpgradePatchRetry.getInstance(this.context).onPatchRetryLoad();
        // Returning false removes this handler from the queue, so the retry load runs only once.
        return false;
    }
}
