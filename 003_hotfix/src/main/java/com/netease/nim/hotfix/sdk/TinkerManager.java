package com.netease.nim.hotfix.sdk;

import com.netease.nim.hotfix.core.TinkerPatchManager;
import com.tencent.tinker.loader.app.ApplicationLike;

/**
 * Patch manager
 */

public abstract class TinkerManager {

    public abstract void installTinker(ApplicationLike applicationLike, SDKOptions options);

    public abstract boolean getNewestPatchInfo(AppInfo appInfo, PatchInfoCallback callback);

    public abstract boolean isInstalledPatch(PatchInfo patchInfo);

    public abstract boolean checkUpdate(AppInfo appInfo, PatchCallback callback);

    public abstract void loadPatch(String url, String md5);

    /**
     * Delegates to TinkerPatchManager.getSingleton() from the core package. This class only
     * declares the API.
     */
    public static TinkerManager getInstance() {
        return TinkerPatchManager.getSingleton();
    }
}
