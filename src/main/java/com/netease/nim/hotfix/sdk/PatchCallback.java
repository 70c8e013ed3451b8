package com.netease.nim.hotfix.sdk;

/**
 * Patch执行回调
 */

public interface PatchCallback {

    /**
     * 执行成功
     */
    void onSuccess();

    /**
     * 执行失败
     * @param code 错误码 for example {@link ResponseCode#DOWNLOAD_IO_ERROR}
     * @param reason 错误描述
     */
    void onFailed(int code, String reason);
}
