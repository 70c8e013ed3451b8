package com.netease.nim.hotfix.core.tinker;

import android.os.Handler;
import android.os.Process;

import com.netease.nim.hotfix.core.HotfixManager;
import com.netease.nim.hotfix.core.PatchReporter;
import com.netease.nim.hotfix.core.lifecycle.BackgroundHelper;
import com.netease.nim.hotfix.core.lifecycle.ScreenOffReceiver;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

/**
 * 补丁应用回调
 *
 */

public class NIMTinkerResultService extends DefaultTinkerResultService {
    /* (non-Javadoc)
     * @see com.tencent.tinker.lib.service.DefaultTinkerResultService#onPatchResult(com.tencent.tinker.lib.service.PatchResult)
     */
    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            HotfixLogger.error("NIMTinkerResultService received null result!!!!");
            return;
        } else if (result.isSuccess) {
            PatchReporter.reportApplyResult(0, "cost=" + result.costTime);
        } else {
            com.netease.nim.hotfix.core.model.PatchResult patchResult = PatchStore.getPatchResult();
            if (patchResult != null && System.currentTimeMillis() - patchResult.time < 30000) {
                PatchReporter.reportApplyResult(patchResult.code, patchResult.msg);
            }
        }
        //kill tinker process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (result.isSuccess) {
            //it is success and new version is actually installed.
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            //restart right away when in background, otherwise wait for the screen to turn off

            if (HotfixManager.getOptions().allowAutoRestartApp && checkIfNeedKill(result)) {
                if (BackgroundHelper.isInBackground()) {
                    HotfixLogger.info("app in background now, just restart process");
                    killSelfInBackground();
                } else {
                    HotfixLogger.info("app on foreground, tinker wait screen to restart process");
                    new ScreenOffReceiver(getApplicationContext(), new ScreenOffReceiver.ScreenOffListener() {
                        @Override
                        public void onScreenOff() {
                            killSelfInBackground();
                        }
                    });
                }
            } else {
                HotfixLogger.info("patch success! App has already installed the newly patch version!");
            }
        } else {
            HotfixLogger.info("patch failed, result=" + result);
        }
    }

    private void killSelfInBackground() {
        Handler mainHandler = HotfixManager.getMainHandler();
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HotfixLogger.info("app is background now, i can kill self quietly");
                    Process.killProcess(Process.myPid());
                }
            }, 2000);
        }
    }

}
