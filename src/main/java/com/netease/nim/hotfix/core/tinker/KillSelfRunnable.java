/*
 * Ends the app by killing its own process id, logging the reason first.
 */
package com.netease.nim.hotfix.core.tinker;

import android.os.Process;

import com.netease.nim.hotfix.log.HotfixLogger;

final class KillSelfRunnable implements Runnable {
    KillSelfRunnable(NIMTinkerResultService resultService) {
    }

    @Override
    public final void run() {
        HotfixLogger.info("app is background now, i can kill self quietly");
        Process.killProcess(Process.myPid());
    }
}
