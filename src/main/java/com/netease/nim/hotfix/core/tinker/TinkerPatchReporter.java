/*
 * Turns Tinker's patch-side failures into SDK codes and stores them with PatchApi.saveResult
 * instead of sending them straight away; the other Tinker classes read a saved PatchResult from
 * LocalDataStore and report it. Each failure hook saves its code first and then calls the default
 * reporter, which keeps Tinker's own handling. onPatchResult only logs. Sub-codes with no SDK code
 * map to 0, and nothing is saved for them.
 */
package com.netease.nim.hotfix.core.tinker;

import android.content.Context;

import com.netease.nim.hotfix.core.PatchApi;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.loader.shareutil.ShareConstants;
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
        // The code is chosen from the message text. "checkDexOptExist failed" gives
        // PATCH_DEXOPT_FILE_NOT_EXISTS; otherwise "checkDexOptFormat failed" gives the format
        // code; anything else gives the generic dexopt code. A null message becomes the text
        // "null" and falls through to the generic code.
        PatchApi.saveResult(String.valueOf(e.getMessage()).contains("checkDexOptExist failed") ? ResponseCode.PATCH_DEXOPT_FILE_NOT_EXISTS : String.valueOf(e.getMessage()).contains("checkDexOptFormat failed") ? ResponseCode.PATCH_DEXOPT_FILE_FORMATE_EXCEPTION : ResponseCode.PATCH_DEXOPT_FILE_EXCEPTION, "onPatchDexOptFail");
        super.onPatchDexOptFail(file, list, e);
    }

    @Override
    public final void onPatchException(File file, Throwable e) {
        // Every patch exception saves the same code, whatever the throwable is.
        PatchApi.saveResult(ResponseCode.PATCH_EXCEPTION, "onPatchException");
        super.onPatchException(file, e);
    }

    @Override
    public final void onPatchInfoCorrupted(File file, String oldVersion, String newVersion) {
        PatchApi.saveResult(ResponseCode.PATCH_INFO_FILE_BROKEN, "onPatchInfoCorrupted");
        super.onPatchInfoCorrupted(file, oldVersion, newVersion);
    }

    @Override
    public final void onPatchPackageCheckFail(File file, int i) {
        int code;
        // Each package-check error from Tinker maps to its own SDK code, one to one.
        switch (i) {
            case ShareConstants.ERROR_PACKAGE_CHECK_TINKERFLAG_NOT_SUPPORT:
                code = ResponseCode.PATCH_TINKER_FLAG_NOT_SUPPORT;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_RESOURCE_META_CORRUPTED:
                code = ResponseCode.PATCH_RES_META_CORRUPTED;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_TINKER_ID_NOT_EQUAL:
                code = ResponseCode.PATCH_TINKER_ID_NOT_EQUALS;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_PATCH_TINKER_ID_NOT_FOUND:
                code = ResponseCode.PATCH_NOT_EXISTS_TINKER_ID_IN_PATCH;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_APK_TINKER_ID_NOT_FOUND:
                code = ResponseCode.PATCH_NOT_EXISTS_TINKER_ID_IN_APP;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_LIB_META_CORRUPTED:
                code = ResponseCode.PATCH_LIBRARY_META_CORRUPTED;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_DEX_META_CORRUPTED:
                code = ResponseCode.PATCH_DEX_META_CORRUPTED;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_PACKAGE_META_NOT_FOUND:
                code = ResponseCode.PATCH_PACKAGE_META_BROKEN;
                break;
            case ShareConstants.ERROR_PACKAGE_CHECK_SIGNATURE_FAIL:
                code = ResponseCode.PATCH_SIGNATURE_VERIFY_FAILED;
                break;
            default:
                code = 0;
                break;
        }
        // A 0 code means the error has no SDK code, so nothing is saved, but super still runs.
        if (code != 0) {
            PatchApi.saveResult(code, "onPatchPackageCheckFail");
        }
        super.onPatchPackageCheckFail(file, i);
    }

    @Override
    public final void onPatchTypeExtractFail(File file, File extractTo, String fileName, int i) {
        int code;
        // The whole patch file type maps to PATCH_MERGE_FAILED. The dex, library and resource
        // types map to their own merge codes.
        switch (i) {
            case ShareConstants.TYPE_PATCH_FILE:
                code = ResponseCode.PATCH_MERGE_FAILED;
                break;
            case ShareConstants.TYPE_DEX:
                code = ResponseCode.PATCH_MERGE_DEX_FAILED;
                break;
            case ShareConstants.TYPE_LIBRARY:
                code = ResponseCode.PATCH_MERGE_LIBRARY_FAILED;
                break;
            case ShareConstants.TYPE_RESOURCE:
                code = ResponseCode.PATCH_MERGE_RES_FAILED;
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
        // The message text is the same as the package-check hook's, so only the code marks this as
        // a version-check failure.
        PatchApi.saveResult(ResponseCode.PATCH_VERSION_VERIFY_FAILED, "onPatchPackageCheckFail");
        super.onPatchVersionCheckFail(file, sharePatchInfo, version);
    }
}
