/*
 * Drives the hotfix flow on top of Tinker. installTinker must come first: it keeps the
 * ApplicationLike that getContext depends on, starts HotfixSdk, and installs Tinker with this
 * package's reporters, result service and MD5-checking listener. checkUpdate then reserves the
 * single running check, saves the app info and starts HotfixService. Once a patch file is
 * downloaded, loadPatch hands it to Tinker with its expected MD5. getNewestPatchInfo queries the
 * server, and isInstalledPatch checks Tinker's current load result.
 */
package com.netease.nim.hotfix.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.log.TinkerLogAdapter;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.core.tinker.Md5PatchListener;
import com.netease.nim.hotfix.core.tinker.NIMTinkerResultService;
import com.netease.nim.hotfix.core.tinker.TinkerLoadReporter;
import com.netease.nim.hotfix.core.tinker.TinkerPatchReporter;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.PatchInfoCallback;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.netease.nim.hotfix.sdk.SDKOptions;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.entry.ApplicationLike;

import java.io.File;

/**
 * 补丁管理类
 */
public final class TinkerPatchManager extends TinkerManager {
    private ApplicationLike applicationLike;
    private AppInfo appInfo; // 当前应用信息
    private boolean installed = false;
    private Md5PatchListener tinkerListener;
    /**
     * Built lazily by getPatchDirectory and then reused.
     */
    private String patchDirectory;

    @Override
    public final void installTinker(ApplicationLike applicationLike, SDKOptions options) {
        // Set before the installed guard, so a repeat call still swaps in the new ApplicationLike
        // while skipping installation. It must be set before HotfixSdk.start, which reads the
        // patch directory through getContext.
        this.applicationLike = applicationLike;
        if (installed) {
            return;
        }

        // 启动HotfixSdk
        HotfixSdk.start(getContext(), options);

        // 安装只可以调用一次
        TinkerLog.setTinkerLogImp(new TinkerLogAdapter());
        HotfixLogger.info("install Tinker...");
        // Kept so that loadPatch can give it the MD5 each downloaded patch must match.
        tinkerListener = new Md5PatchListener(getContext());
        TinkerInstaller.install(applicationLike,
                new TinkerLoadReporter(getContext()),
                new TinkerPatchReporter(getContext()),
                tinkerListener,
                NIMTinkerResultService.class, new UpgradePatch());
        installed = true;
    }

    @Override
    public final boolean getNewestPatchInfo(AppInfo info, PatchInfoCallback callback) {
        // Invalid info or a missing callback returns false without sending any request.
        if (!info.isValid() || callback == null) {
            return false;
        }

        PatchApi.requestPatchInfo(info, new PatchCallbackAdapter(this, callback));
        return true;
    }

    @Override
    public final boolean isInstalledPatch(PatchInfo info) {
        if (info == null || !info.isValid()) {
            return false;
        }

        Tinker tinker = Tinker.with(getContext());
        if (tinker.isTinkerLoaded()) {
            TinkerLoadResult result = tinker.getTinkerLoadResultIfPresent();
            String currentMd5 = result.currentVersion; // 当前用的补丁md5编号
            HotfixLogger.debug("current applied patch md5=" + currentMd5);
            // True only when Tinker has loaded a patch whose current version equals this patch's
            // md5.
            return info.md5.equals(currentMd5);
        } else {
            return false;
        }
    }

    @Override
    public final boolean checkUpdate(AppInfo info, PatchCallback callback) {
        // The check is reserved first, so each failure below must call finishCheck to release it;
        // otherwise later checkUpdate calls would keep returning false.
        boolean startSuccess = HotfixSdk.checkUpdate(callback); // 正在检测更新
        if (!startSuccess) {
            return false;
        }

        // 检测输入参数
        if (!info.isValid()) {
            HotfixSdk.finishCheck(ResponseCode.INIT_APP_INFO_INVALID, "input app info is invalid");
            return false;
        }

        this.appInfo = info;
        // Also persisted so that the statistics reports can read it later.
        LocalDataStore.saveAppInfo(info);

        // 补丁文件路径校验
        String path = PatchManagerHolder.instance.getPatchDirectory();
        boolean pathValid = PatchApi.ensureDirectory(path);
        if (!pathValid) {
            HotfixLogger.info("check update failed, as patch dir is invalid, path=" + path);
            HotfixSdk.finishCheck(ResponseCode.INIT_PATCH_DIR_INVALID, "patch dir is invalid, path=" + path);
            return false;
        } else {
            HotfixService.start(getContext());
            HotfixLogger.info("start HotfixService, patch dir=" + path);
        }

        return true;
    }

    @Override
    public final void loadPatch(String patchPath, String patchMd5) {
        // Without Tinker installed, the check ends here with INIT_TINKER_IS_NOT_INSTALLED.
        if (!Tinker.isTinkerInstalled()) {
            HotfixSdk.finishCheck(ResponseCode.INIT_TINKER_IS_NOT_INSTALLED, "can't load patch as Tinker is not installed");
            return;
        }

        HotfixLogger.info("begin load patch, path=" + patchPath + ", md5=" + patchMd5);
        tinkerListener.setExpectedMd5(patchMd5);
        TinkerInstaller.onReceiveUpgradePatch(getContext(), patchPath);
    }

    final Context getContext() {
        return applicationLike != null ? applicationLike.getApplication().getApplicationContext() : null;
    }

    final AppInfo getAppInfo() {
        return appInfo;
    }

    public final String getPatchDirectory() {
        // Computed once as <filesDir>/patch/ with a trailing separator; this needs getContext to
        // be non-null, that is, installTinker must have run.
        if (TextUtils.isEmpty(patchDirectory)) {
            File internalFolder = getContext().getFilesDir();
            patchDirectory = internalFolder.getAbsolutePath() + File.separator + "patch";
            patchDirectory += File.separator;
        }

        return patchDirectory;
    }

    public final static TinkerPatchManager getInstance() {
        return PatchManagerHolder.instance;
    }
}
