package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;

import com.netease.nim.hotfix.core.HotfixManager;
import com.netease.nim.hotfix.core.PatchReporter;
import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.util.UpgradePatchRetry;

import java.io.File;

/**
 * 加载补丁
 *
 */

public class TinkerLoadReporter extends DefaultLoadReporter {
    public TinkerLoadReporter(Context context) {
        super(context);
    }

    @Override
    public void onLoadPatchListenerReceiveFail(File currentPatchFile, int returnCode) {
        int code = 0;
        switch (returnCode) {
            case -158:
                code = -158;
                break;
            case -7:
                code = -157;
                break;
            case -6:
                code = -156;
                break;
            case -5:
                code = -155;
                break;
            case -4:
                code = -154;
                break;
            case -3:
                code = -153;
                break;
            case -2:
                code = -152;
                break;
            case -1:
                code = -151;
                break;
            default:
                code = -150;
                break;
        }
        PatchReporter.reportApplyResult(code, "onPatchCheckFailed");
        super.onLoadPatchListenerReceiveFail(currentPatchFile, returnCode);
    }

    /**
     * new patch load result
     */
    @Override
    public void onLoadResult(File patchFile, int loadCode, long cost) {
        super.onLoadResult(patchFile, loadCode, cost);
        if (!HotfixManager.isChecking()) {
            HotfixLogger.info("on load patch done on Tinker init, code=" + loadCode + ", cost=" + cost);
            if (PatchStore.hasStoredData()) {
                if (loadCode == 0) {
                    PatchReporter.reportApplyResult(0, "cost=" + cost);
                } else {
                    PatchResult patchResult = PatchStore.getPatchResult();
                    if (patchResult != null) {
                        PatchReporter.reportApplyResult(patchResult.code, patchResult.msg);
                    }
                }
            }
        }
        if (loadCode == 0) {
            return;
        }
        Looper.getMainLooper();
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                UpgradePatchRetry.getInstance(context).onPatchRetryLoad();
                return false;
            }
        });
    }

    /**
     * 将加载异常码转换为上报码
     */
    @Override
    public void onLoadException(Throwable e, int loadCode) {
        int code = 0;
        switch (loadCode) {
            case -4:
                code = -101;
                break;

            case -2:
                if (e.getMessage().contains("checkDexInstall failed")) {
                    code = -103;
                } else {
                    code = -102;
                }
                break;
            case -3:
                if (e.getMessage().contains("checkResInstall failed")) {
                    code = -105;
                } else {
                    code = -104;
                }
                break;
            default:
                code = -100;
                break;
        }
        PatchReporter.reportApplyResult(code, "onLoadException");
        super.onLoadException(e, loadCode);
    }

    /**
     * 将解释执行码转换为上报码
     */
    @Override
    public void onLoadInterpret(int interpretCode, Throwable e) {
        int code = 0;
        switch (interpretCode) {
            case 1:
                code = -106;
                break;
            case 2:
                code = -107;
                break;
            default:
                break;
        }
        if (code != 0) {
            PatchReporter.reportApplyResult(code, "onLoadInterpretException");
        }
        super.onLoadInterpret(interpretCode, e);
    }
}
