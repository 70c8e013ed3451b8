package com.netease.nim.hotfix.core.tinker;

import android.content.Context;

import com.netease.nim.hotfix.core.PatchReporter;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

/**
 * Tinker补丁进度
 *
 */
public class TinkerPatchReporter extends DefaultPatchReporter {
    public TinkerPatchReporter(Context context) {
        super(context);
    }

    @Override
    public void onPatchResult(File patchFile, boolean success, long cost) {
        super.onPatchResult(patchFile, success, cost);
        HotfixLogger.info("on patch result, success=" + success + ", cost=" + cost +
                ", patch file=" + patchFile.getAbsolutePath());
    }

    @Override
    public void onPatchDexOptFail(File patchFile, List<File> dexFiles, Throwable t) {
        int code = 0;
        if (t.getMessage().contains("checkDexOptExist failed")) {
            code = -203;
        } else if (t.getMessage().contains("checkDexOptFormat failed")) {
            code = -204;
        } else {
            code = -201;
        }
        PatchReporter.savePatchResult(code, "onPatchDexOptFail");
        super.onPatchDexOptFail(patchFile, dexFiles, t);
    }

    @Override
    public void onPatchException(File patchFile, Throwable e) {
        PatchReporter.savePatchResult(-200, "onPatchException");
        super.onPatchException(patchFile, e);
    }

    @Override
    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion) {
        PatchReporter.savePatchResult(-202, "onPatchInfoCorrupted");
        super.onPatchInfoCorrupted(patchFile, oldVersion, newVersion);
    }

    @Override
    public void onPatchPackageCheckFail(File patchFile, int errorCode) {
        int code = 0;
        switch (errorCode) {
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
            PatchReporter.savePatchResult(code, "onPatchPackageCheckFail");
        }
        super.onPatchPackageCheckFail(patchFile, errorCode);
    }

    @Override
    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType) {
        int code = 0;
        switch (fileType) {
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
                break;
        }
        if (code != 0) {
            PatchReporter.savePatchResult(code, "onPatchTypeExtractFail");
        }
        super.onPatchTypeExtractFail(patchFile, extractTo, filename, fileType);
    }

    @Override
    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion) {
        PatchReporter.savePatchResult(-230, "onPatchPackageCheckFail");
        super.onPatchVersionCheckFail(patchFile, oldPatchInfo, patchFileVersion);
    }
}
