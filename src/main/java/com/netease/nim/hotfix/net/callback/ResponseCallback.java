package com.netease.nim.hotfix.net.callback;

import com.netease.nim.hotfix.net.error.ErrorResult;

/**
 * 回调接口
 */
public interface ResponseCallback {

    /**
     * 响应成功
     * @param object
     */
    void onSuccess(Object object);

    /**
     * 请求失败
     *
     * @param error
     */
    void onFailure(ErrorResult error);
}
