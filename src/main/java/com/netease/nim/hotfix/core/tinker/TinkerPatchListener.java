/*
 * Adds an optional MD5 gate to Tinker's default patch listener. When an expected MD5 has been set,
 * a patch whose MD5 differs is rejected with a mismatch code before the default checks run.
 */
package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.tencent.tinker.lib.listener.DefaultPatchListener;

public class TinkerPatchListener extends DefaultPatchListener {

    public void setExpectedMd5(String expectedMd5) {
        this.expectedMd5 = expectedMd5;
    }

    private String expectedMd5;

    public TinkerPatchListener(Context context) {
        super(context);
    }

    @Override
    protected int patchCheck(String path, String patchMd5) {
        // A null or empty expectedMd5 skips the comparison and leaves only the default checks, so
        // it must be set before the patch is checked.
        if (!TextUtils.isEmpty(expectedMd5)) {
            if (!patchMd5.equals(expectedMd5)) {
                HotfixLogger.error("download path's md5 and target md5 is not equals!");
                return ResponseCode.PATCH_CHECK_MD5_MISMATCH;
            }
        }
        return super.patchCheck(path, patchMd5);
    }
}
