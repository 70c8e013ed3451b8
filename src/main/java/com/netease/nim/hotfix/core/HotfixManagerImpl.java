/*
 * Implements the public TinkerManager entry points as a lazily created singleton. installTinker
 * stores the ApplicationLike, which is the source of every context here, then initialises
 * HotfixManager and installs Tinker with the SDK's reporters, listener and result service.
 * checkUpdate claims the single running check, saves the app info and then starts HotfixService.
 * loadPatch hands a downloaded file to Tinker along with the MD5 the listener should expect.
 * getNewestPatchInfo and isInstalledPatch are standalone queries that do not claim a check.
 */
package com.netease.nim.hotfix.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.hotfix.core.model.PatchResponse;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.core.tinker.NIMTinkerResultService;
import com.netease.nim.hotfix.core.tinker.TinkerLoadReporter;
import com.netease.nim.hotfix.core.tinker.TinkerPatchListener;
import com.netease.nim.hotfix.core.tinker.TinkerPatchReporter;
import com.netease.nim.hotfix.http.callback.ResultCallback;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.logging.TinkerLogImpl;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.PatchInfoCallback;
import com.netease.nim.hotfix.sdk.ResponseCode;
import com.netease.nim.hotfix.sdk.SDKOptions;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.netease.nim.hotfix.util.FileUtil;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.entry.ApplicationLike;

import java.io.File;

public class HotfixManagerImpl extends TinkerManager {

    private boolean installed = false;
    private ApplicationLike applicationLike;
    private String patchDirectory;
    private AppInfo appInfo;
    private TinkerPatchListener patchListener;

    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance call, with
     * thread-safe initialisation and no locking.
     */
    private static final class InstanceHolder {
        private static final HotfixManagerImpl INSTANCE = new HotfixManagerImpl();
    }

    @Override
    public void installTinker(ApplicationLike applicationLike, SDKOptions options) {
        // Set before the installed guard, so a repeated call still updates the context source
        // while Tinker is installed only once.
        this.applicationLike = applicationLike;
        if (installed) {
            return;
        }
        // HotfixManager.init reads getContext(), so applicationLike must already be set here.
        HotfixManager.init(getContext(), options);
        TinkerLog.setTinkerLogImp(new TinkerLogImpl());
        HotfixLogger.info("install Tinker...");
        patchListener = new TinkerPatchListener(getContext());
        // patchListener is kept so that loadPatch can pass it the expected MD5, which means
        // loadPatch depends on this install having run.
        TinkerInstaller.install(applicationLike,
                new TinkerLoadReporter(getContext()), new TinkerPatchReporter(getContext()),
                patchListener,
                NIMTinkerResultService.class, new UpgradePatch());
        installed = true;
    }

    @Override
    public boolean getNewestPatchInfo(AppInfo appInfo, final PatchInfoCallback callback) {
        if (!appInfo.isValid() || callback == null) {
            return false;
        }
        HotfixApi.fetchPatchInfo(appInfo, new ResultCallback() {
            @Override
            public void onSuccess(Object body) {
                PatchResponse response = (PatchResponse) body;
                if (response.isSuccess()) {
                    callback.onSuccess(response.data);
                } else {
                    callback.onFailed(response.code, response.msg);
                }
            }

            @Override
            public void onError(ApiException exception) {
                callback.onFailed(exception.getCode(), exception.getErrorMessage());
            }
        });
        return true;
    }

    @Override
    public boolean isInstalledPatch(PatchInfo patchInfo) {
        if (patchInfo == null || !patchInfo.isValid()) {
            return false;
        }
        // A patch counts as installed only when Tinker has loaded one whose currentVersion string
        // equals the patch's md5.
        Tinker tinker = Tinker.with(getContext());
        if (tinker.isTinkerLoaded()) {
            String currentVersion = tinker.getTinkerLoadResultIfPresent().currentVersion;
            HotfixLogger.debug("current applied patch md5=" + currentVersion);
            if (patchInfo.md5.equals(currentVersion)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkUpdate(AppInfo appInfo, PatchCallback callback) {
        if (!HotfixManager.checkUpdate(callback)) {
            return false;
        }
        if (!appInfo.isValid()) {
            HotfixManager.onPatchCallbackDone(ResponseCode.INIT_APP_INFO_INVALID, "input app info is invalid");
            return false;
        }
        this.appInfo = appInfo;
        // Persisted because the reports in HotfixApi read the app info back from PatchStore rather
        // than from this field.
        PatchStore.saveAppInfo(appInfo);
        String patchDir = HotfixManagerImpl.getInstance().getPatchDirectory();
        if (!FileUtil.mkdirsIfAbsent(patchDir)) {
            HotfixLogger.info("check update failed, as patch dir is invalid, path=" + patchDir);
            HotfixManager.onPatchCallbackDone(ResponseCode.INIT_PATCH_DIR_INVALID, "patch dir is invalid, path=" + patchDir);
            return false;
        }
        HotfixService.start(getContext());
        HotfixLogger.info("start HotfixService, patch dir=" + patchDir);
        return true;
    }

    @Override
    public void loadPatch(String patchFilePath, String md5) {
        if (Tinker.isTinkerInstalled()) {
            HotfixLogger.info("begin load patch, path=" + patchFilePath + ", md5=" + md5);
            // Set before the file is handed over, so the listener holds the MD5 this patch should
            // have.
            patchListener.setExpectedMd5(md5);
            TinkerInstaller.onReceiveUpgradePatch(getContext(), patchFilePath);
        } else {
            HotfixManager.onPatchCallbackDone(ResponseCode.INIT_TINKER_IS_NOT_INSTALLED,
                    "can't load patch as Tinker is not installed");
        }
    }

    /**
     * Null until installTinker has stored an ApplicationLike.
     */
    Context getContext() {
        if (applicationLike != null) {
            return applicationLike.getApplication().getApplicationContext();
        }
        return null;
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Computed once and then cached. For example, a cache dir of /data/x/cache gives
     * /data/x/cache/patch/, which always ends in a separator. The files dir is used only when
     * getCacheDir returns null.
     */
    public String getPatchDirectory() {
        if (TextUtils.isEmpty(patchDirectory)) {
            File dir = getContext().getCacheDir();
            if (dir != null) {
                patchDirectory = dir.getAbsolutePath() + File.separator + "patch";
            } else {
                patchDirectory = getContext().getFilesDir().getAbsolutePath()
                        + File.separator + "patch";
            }
            patchDirectory += File.separator;
        }
        return patchDirectory;
    }

    public static HotfixManagerImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
