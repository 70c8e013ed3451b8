package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.os.Looper;

import com.netease.nim.hotfix.core.HotfixSdk;
import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;

import java.io.File;

/**
 * 加载补丁
 */
public final class TinkerLoadReporter extends DefaultLoadReporter {
    public TinkerLoadReporter(Context context) {
        super(context);
    }

    @Override
    public final void onLoadPatchListenerReceiveFail(File file, int i) {
        int code;
        switch (i) {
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
        String message = "onPatchCheckFailed";
        PatchApi.reportPatchApplyResult(code, message);
        super.onLoadPatchListenerReceiveFail(file, i);
    }

    /**
     * new patch load result
     */
    @Override
    public final void onLoadResult(File file, int i, long cost) {
        super.onLoadResult(file, i, cost);
        if (!HotfixSdk.isChecking()) {
            HotfixLogger.info("on load patch done on Tinker init, code=" + i + ", cost=" + cost);
            if (LocalDataStore.hasStoredData()) {
                if (i == 0) {
                    PatchApi.reportPatchApplyResult(0, "cost=" + cost);
                } else {
                    PatchResult patchResult = LocalDataStore.getPatchResult();
                    if (patchResult != null) {
                        PatchApi.reportPatchApplyResult(patchResult.code, patchResult.msg);
                    }
                }
            }
        }
        if (i != 0) {
            Looper mainLooper = Looper.getMainLooper();
            mainLooper.myQueue().addIdleHandler(new PatchRetryIdleHandler(context));
        }
    }

    /**
     * 将加载异常码转换为上报码
     */
    @Override
    public final void onLoadException(Throwable e, int i) {
        int code;
        switch (i) {
            case -4:
                code = -101;
                break;
            case -3:
                if (!String.valueOf(e.getMessage()).contains("checkResInstall failed")) {
                    code = -104;
                    break;
                }
                code = -105;
                break;
            case -2:
                if (!String.valueOf(e.getMessage()).contains("checkDexInstall failed")) {
                    code = -102;
                    break;
                }
                code = -103;
                break;
            default:
                code = -100;
                break;
        }
        PatchApi.reportPatchApplyResult(code, "onLoadException");
        super.onLoadException(e, i);
    }

    /**
     * 将解释执行码转换为上报码
     */
    @Override
    public final void onLoadInterpret(int i, Throwable e) {
        int code;
        switch (i) {
            case 1:
                code = -106;
                break;
            case 2:
                code = -107;
                break;
            default:
                code = 0;
                break;
        }
        if (code != 0) {
            PatchApi.reportPatchApplyResult(code, "onLoadInterpretException");
        }
        super.onLoadInterpret(i, e);
    }
}
