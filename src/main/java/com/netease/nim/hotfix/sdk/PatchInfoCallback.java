package com.netease.nim.hotfix.sdk;

/**
 * 获取补丁信息的回调
 */

public interface PatchInfoCallback {

    /**
     * 获取成功
     */
    void onSuccess(PatchInfo patchInfo);

    /**
     * 获取失败
     * @param code 错误码 for example {@link ResponseCode#DOWNLOAD_IO_ERROR}
     * @param reason 错误描述
     */
    void onFailed(int code, String reason);
}
