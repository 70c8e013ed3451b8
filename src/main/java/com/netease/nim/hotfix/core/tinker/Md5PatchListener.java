/*
 * Tinker patch listener that adds an MD5 comparison before Tinker's default patch checks,
 * rejecting a downloaded patch whose digest differs from the expected one.
 */
package com.netease.nim.hotfix.core.tinker;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.tencent.tinker.lib.listener.DefaultPatchListener;

public final class Md5PatchListener extends DefaultPatchListener {
    private String expectedMd5;

    /**
     * Must be set before the patch is checked; null or empty disables the comparison.
     */
    public final void setExpectedMd5(String md5) {
        this.expectedMd5 = md5;
    }

    public Md5PatchListener(Context context) {
        super(context);
    }

    @Override
    protected final int patchCheck(String path, String patchMd5) {
        // Tinker's own checks run only on a match or when no value is expected. Otherwise the
        // mismatch code is returned without them.
        if (TextUtils.isEmpty(this.expectedMd5) || patchMd5.equals(this.expectedMd5)) {
            return super.patchCheck(path, patchMd5);
        }
        HotfixLogger.error("download path's md5 and target md5 is not equals!");
        return ResponseCode.PATCH_CHECK_MD5_MISMATCH;
    }
}
