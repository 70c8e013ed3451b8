package com.netease.nim.hotfix.net.callback;

/**
 * 文件下载回调
 */
public interface DownloadListener extends ResponseCallback {

    /**
     * 下载进度
     *
     * @param progress
     */
    void onProgress(int progress);
}
