package com.netease.nim.hotfix.sdk;

import com.netease.nim.hotfix.core.TinkerPatchManager;
import com.tencent.tinker.entry.ApplicationLike;

/**
 * Patch manager
 */

public abstract class TinkerManager {

    /**
     * 安装tinker
     *
     * @param applicationLike
     * @param options        SDK配置
     */
    public abstract void installTinker(ApplicationLike applicationLike, SDKOptions options);

    /**
     * 获取最新补丁信息
     *
     * @param appInfo  APP信息
     * @param callback 回调
     */
    public abstract boolean getNewestPatchInfo(AppInfo appInfo, PatchInfoCallback callback);

    /**
     * 判断补丁是否已安装
     */
    public abstract boolean isInstalledPatch(PatchInfo patchInfo);

    /**
     * 检查更新
     */
    public abstract boolean checkUpdate(AppInfo appInfo, PatchCallback callback);

    /**
     * 安装补丁
     */
    public abstract void loadPatch(String url, String md5);

    /**
     * 获取管理器实例
     */
    public static TinkerManager getInstance() {
        // Delegates to TinkerPatchManager.getInstance() from the core package. This class only
        // declares the API.
        return TinkerPatchManager.getInstance();
    }
}
