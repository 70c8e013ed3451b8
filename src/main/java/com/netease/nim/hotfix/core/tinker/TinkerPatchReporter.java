package com.netease.nim.hotfix.core.tinker;

import android.content.Context;

import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

/**
 * Tinker补丁进度
 */
public final class TinkerPatchReporter extends DefaultPatchReporter {
    public TinkerPatchReporter(Context context) {
        super(context);
    }

    @Override
    public final void onPatchResult(File file, boolean success, long cost) {
        super.onPatchResult(file, success, cost);
        HotfixLogger.info("on patch result, success=" + success + ", cost=" + cost + ", patch file=" + file.getAbsolutePath());
    }

    @Override
    public final void onPatchDexOptFail(File file, List<File> list, Throwable e) {
        PatchApi.saveResult(String.valueOf(e.getMessage()).contains("checkDexOptExist failed") ? -203 : String.valueOf(e.getMessage()).contains("checkDexOptFormat failed") ? -204 : -201, "onPatchDexOptFail");
        super.onPatchDexOptFail(file, list, e);
    }

    @Override
    public final void onPatchException(File file, Throwable e) {
        PatchApi.saveResult(-200, "onPatchException");
        super.onPatchException(file, e);
    }

    @Override
    public final void onPatchInfoCorrupted(File file, String oldVersion, String newVersion) {
        PatchApi.saveResult(-202, "onPatchInfoCorrupted");
        super.onPatchInfoCorrupted(file, oldVersion, newVersion);
    }

    @Override
    public final void onPatchPackageCheckFail(File file, int i) {
        int code;
        switch (i) {
            case -9:
                code = -218;
                break;
            case -8:
                code = -217;
                break;
            case -7:
                code = -216;
                break;
            case -6:
                code = -214;
                break;
            case -5:
                code = -213;
                break;
            case -4:
                code = -212;
                break;
            case -3:
                code = -211;
                break;
            case -2:
                code = -215;
                break;
            case -1:
                code = -210;
                break;
            default:
                code = 0;
                break;
        }
        if (code != 0) {
            PatchApi.saveResult(code, "onPatchPackageCheckFail");
        }
        super.onPatchPackageCheckFail(file, i);
    }

    @Override
    public final void onPatchTypeExtractFail(File file, File extractTo, String fileName, int i) {
        int code;
        switch (i) {
            case 1:
                code = -240;
                break;
            case 3:
                code = -241;
                break;
            case 5:
                code = -242;
                break;
            case 6:
                code = -243;
                break;
            default:
                code = 0;
                break;
        }
        if (code != 0) {
            PatchApi.saveResult(code, "onPatchTypeExtractFail");
        }
        super.onPatchTypeExtractFail(file, extractTo, fileName, i);
    }

    @Override
    public final void onPatchVersionCheckFail(File file, SharePatchInfo sharePatchInfo, String version) {
        PatchApi.saveResult(-230, "onPatchPackageCheckFail");
        super.onPatchVersionCheckFail(file, sharePatchInfo, version);
    }
}
