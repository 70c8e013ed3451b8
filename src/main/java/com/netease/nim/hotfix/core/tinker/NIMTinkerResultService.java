/*
 * Receives Tinker's patch result, reports it through PatchApi and kills the patch service process.
 * On success it also deletes the raw patch and may schedule a restart. A failure is reported only
 * from the PatchResult that LocalDataStore holds, and only if that record was saved within the
 * last 30 seconds, so an old record from an earlier run is not sent again. Restarts go through
 * restartProcess, which posts KillSelfRunnable on the SDK's main handler after 2 s.
 */
package com.netease.nim.hotfix.core.tinker;

import android.os.Handler;

import com.netease.nim.hotfix.core.HotfixSdk;
import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.core.monitor.ScreenOffMonitor;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

/**
 * 补丁应用回调
 */
public class NIMTinkerResultService extends DefaultTinkerResultService {
    @Override
    public void onPatchResult(PatchResult patchResult) {
        // With no result there is nothing to report, and the patch process is left running.
        if (patchResult == null) {
            HotfixLogger.error("NIMTinkerResultService received null result!!!!");
            return;
        }
        if (patchResult.isSuccess) {
            PatchApi.reportPatchApplyResult(0, "cost=" + patchResult.costTime);
        } else {
            // report the failure saved by the patch process if it is recent
            com.netease.nim.hotfix.core.model.PatchResult savedResult = LocalDataStore.getPatchResult();
            // Example: a record saved at 100000 ms, checked at 125000 ms, gives 25000 < 30000 and
            // is reported; checked at 131000 ms, it is skipped.
            if (savedResult != null && System.currentTimeMillis() - savedResult.time < 30000) {
                PatchApi.reportPatchApplyResult(savedResult.code, savedResult.msg);
            }
        }
        // kill tinker process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (patchResult.isSuccess) {
            // it is success and new version is actually installed.
            deleteRawPatchFile(new File(patchResult.rawPatchFilePath));
            // restart right away when in background, otherwise wait for the screen to turn off
            if (HotfixSdk.getOptions().allowAutoRestartApp && checkIfNeedKill(patchResult)) {
                // When ScreenOffMonitor reports the app in the background, the restart is posted
                // now. Otherwise a ScreenOffMonitor is created with a ScreenOffRestarter for this
                // service, and the method returns.
                if (ScreenOffMonitor.isAppInBackground()) {
                    HotfixLogger.info("app in background now, just restart process");
                    restartProcess();
                    return;
                }
                HotfixLogger.info("app on foreground, tinker wait screen to restart process");
                new ScreenOffMonitor(getApplicationContext(), new ScreenOffRestarter(this));
                return;
            }
            HotfixLogger.info("patch success! App has already installed the newly patch version!");
            return;
        }
        HotfixLogger.info("patch failed, result=" + patchResult);
    }

    final void restartProcess() {
        Handler mainHandler = HotfixSdk.getMainHandler();
        // Without a main handler no restart is scheduled at all.
        if (mainHandler != null) {
            mainHandler.postDelayed(new KillSelfRunnable(this), 2000);
        }
    }
}
