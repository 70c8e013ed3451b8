package com.netease.nim.hotfix.sdk;

import com.netease.nim.hotfix.core.HotfixManagerImpl;
import com.tencent.tinker.loader.app.ApplicationLike;

/**
 * Abstract contract for installing Tinker and for querying, checking and loading patches. The
 * concrete object comes from getInstance.
 */
public abstract class TinkerManager {

    /**
     * 安装tinker
     *
     * @param applicationLike
     * @param sdkOptions     SDK配置
     */
    public abstract void installTinker(ApplicationLike applicationLike, SDKOptions sdkOptions);

    /**
     * 获取最新补丁信息
     *
     * @param appInfo                  APP信息
     * @param getAppNewestPatchCallback 回调
     */
    public abstract boolean getNewestPatchInfo(AppInfo appInfo, PatchInfoCallback getAppNewestPatchCallback);

    /**
     * 判断补丁是否已安装
     */
    public abstract boolean isInstalledPatch(PatchInfo patchInfo);

    /**
     * 检查更新
     */
    public abstract boolean checkUpdate(AppInfo appInfo, PatchCallback patchCallback);

    /**
     * 安装补丁
     */
    public abstract void loadPatch(String patchFullPath, String patchKey);


    /**
     * 获取管理器实例
     */
    public static TinkerManager getInstance() {
        // Which object is returned, and whether it is shared, is decided by HotfixManagerImpl.
        return HotfixManagerImpl.getInstance2();
    }
}
