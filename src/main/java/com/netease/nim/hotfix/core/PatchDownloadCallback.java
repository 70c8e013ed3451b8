/*
 * Receives the outcome of the patch file download. Progress is only logged. Success is reported,
 * and the file then goes to TinkerPatchManager.loadPatch with its expected MD5. Failure is
 * reported, which ends the running check, before the hotfix service is stopped.
 */
package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.callback.DownloadListener;
import com.netease.nim.hotfix.net.error.ErrorResult;

/**
 * 下载补丁回调，开始加载补丁
 */
final class PatchDownloadCallback implements DownloadListener {
    private HotfixService hotfixService;
    private String patchPath;
    private String patchMd5;

    PatchDownloadCallback(HotfixService hotfixService, String path, String md5) {
        this.hotfixService = hotfixService;
        this.patchPath = path;
        this.patchMd5 = md5;
    }

    @Override
    public final void onProgress(int progress) {
        HotfixLogger.debug("download patch file, progress=" + progress);
    }

    @Override
    public final void onSuccess(Object o) {
        HotfixLogger.info("download patch file success, saved path=" + patchPath + ", begin to load...");
        // The report comes before loading starts, so the download statistic is posted even if
        // loading then fails.
        PatchApi.reportDownloadResult(0, null); // 上报下载成功结果

        // 加载补丁
        TinkerPatchManager.getInstance().loadPatch(patchPath, patchMd5);
    }

    @Override
    public final void onFailure(ErrorResult errorResult) {
        HotfixLogger.error("download patch file failed!!! stop hotfix service");
        PatchApi.reportDownloadResult(errorResult.getCode(), errorResult.getMsg()); // 上报下载失败结果
        hotfixService.stopSelf();
    }
}
