package com.netease.nimlib.net.nos.download;

/**
 * The events of a file download, in order: onStart, setTotal, onProgress..., then one of onFinish,
 * onFail or onCancel.
 */
public interface DownloadCallback {
    void onStart();

    /**
     * The file's size, when the server tells it.
     */
    void setTotal(long total);

    void onProgress(long transferred);

    void onFinish();

    void onFail();

    void onCancel();
}
