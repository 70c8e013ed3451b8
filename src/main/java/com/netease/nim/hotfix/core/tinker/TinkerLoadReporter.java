/*
 * Turns Tinker's load-side callbacks into the SDK's report codes and sends each one with
 * PatchApi.reportPatchApplyResult before the default reporter handles it. onLoadResult also
 * reports the outcome of a patch applied earlier. This happens when the load runs outside a check,
 * that is when HotfixSdk.isChecking is false, and LocalDataStore holds data. Success is reported
 * with the cost, and failure with the code the patch process saved. Any failed load queues a
 * PatchRetryIdleHandler.
 */
package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.os.Looper;

import com.netease.nim.hotfix.core.HotfixSdk;
import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.loader.shareutil.ShareConstants;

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
        // The MD5 case compares against ResponseCode's own constant, so that code passes through
        // unchanged. Any check error not listed is reported as PATCH_CHECK_ERROR.
        switch (i) {
            case ResponseCode.PATCH_CHECK_MD5_MISMATCH:
                code = ResponseCode.PATCH_CHECK_MD5_MISMATCH;
                break;
            case ShareConstants.ERROR_PATCH_RETRY_COUNT_LIMIT:
                code = ResponseCode.PATCH_CHECK_RETRY_COUNT_LIMIT;
                break;
            case ShareConstants.ERROR_PATCH_ALREADY_APPLY:
                code = ResponseCode.PATCH_CHECK_PATCH_ALREADY_APPLY;
                break;
            case ShareConstants.ERROR_PATCH_JIT:
                code = ResponseCode.PATCH_CHECK_PATCH_JIT_ERROR;
                break;
            case ShareConstants.ERROR_PATCH_INSERVICE:
                code = ResponseCode.PATCH_CHECK_PATCH_INSERVICE_ERROR;
                break;
            case ShareConstants.ERROR_PATCH_RUNNING:
                code = ResponseCode.PATCH_CHECK_PATCH_RUNNING;
                break;
            case ShareConstants.ERROR_PATCH_NOTEXIST:
                code = ResponseCode.PATCH_CHECK_NOTEXIST;
                break;
            case ShareConstants.ERROR_PATCH_DISABLE:
                code = ResponseCode.PATCH_CHECK_PATCH_DISABLE;
                break;
            default:
                code = ResponseCode.PATCH_CHECK_ERROR;
                break;
        }
        String message = "onPatchCheckFailed";
        PatchApi.reportPatchApplyResult(code, message);
        // Super runs after the report, so Tinker's default handling of the failed check still
        // takes place.
        super.onLoadPatchListenerReceiveFail(file, i);
    }

    /**
     * new patch load result
     */
    @Override
    public final void onLoadResult(File file, int i, long cost) {
        super.onLoadResult(file, i, cost);
        // Outside a check, this load is the one Tinker runs at init, which picks up a patch
        // applied in an earlier run.
        if (!HotfixSdk.isChecking()) {
            HotfixLogger.info("on load patch done on Tinker init, code=" + i + ", cost=" + cost);
            if (LocalDataStore.hasStoredData()) {
                // 0 is the load success code. The else branch sends nothing when no PatchResult is
                // stored.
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
        // Any non-zero load code queues PatchRetryIdleHandler, which runs once the message queue
        // goes idle.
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
            // An uncaught-exception load error is reported as LOAD_IN_SAFE_MODE.
            case ShareConstants.ERROR_LOAD_EXCEPTION_UNCAUGHT:
                code = ResponseCode.LOAD_IN_SAFE_MODE;
                break;
            case ShareConstants.ERROR_LOAD_EXCEPTION_RESOURCE:
                // String.valueOf turns a null message into the text "null", so there is no NPE.
                // Example: a resource exception whose message contains "checkResInstall failed"
                // reports LOAD_RESOURCE_CHECK_FAILED; any other message reports
                // LOAD_RESOURCE_EXCEPTION.
                if (!String.valueOf(e.getMessage()).contains("checkResInstall failed")) {
                    code = ResponseCode.LOAD_RESOURCE_EXCEPTION;
                    break;
                }
                code = ResponseCode.LOAD_RESOURCE_CHECK_FAILED;
                break;
            case ShareConstants.ERROR_LOAD_EXCEPTION_DEX:
                // Works the same way as the resource case, but matches the text "checkDexInstall
                // failed" to choose LOAD_DEX_CHECK_FAILED over LOAD_DEX_EXCEPTION.
                if (!String.valueOf(e.getMessage()).contains("checkDexInstall failed")) {
                    code = ResponseCode.LOAD_DEX_EXCEPTION;
                    break;
                }
                code = ResponseCode.LOAD_DEX_CHECK_FAILED;
                break;
            default:
                code = ResponseCode.LOAD_EXCEPTION;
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
            case ShareConstants.TYPE_INTERPRET_GET_INSTRUCTION_SET_ERROR:
                code = ResponseCode.LOAD_INTERPRET_INSTRUCTION_SET_ERROR;
                break;
            case ShareConstants.TYPE_INTERPRET_COMMAND_ERROR:
                code = ResponseCode.LOAD_INTERPRET_EXECUTE_COMMAND_ERROR;
                break;
            default:
                // 0 marks an interpret type that has no report code. Only the two error types are
                // reported, but super is called for every type.
                code = 0;
                break;
        }
        if (code != 0) {
            PatchApi.reportPatchApplyResult(code, "onLoadInterpretException");
        }
        super.onLoadInterpret(i, e);
    }
}
