/*
 * Receives each request's outcome; JsonCallback and DownloadCallback call it on the main thread.
 */
package com.netease.nim.hotfix.http.callback;

import com.netease.nim.hotfix.http.exception.ApiException;

/**
 * 网络请求结果回调
 */
public interface ResultCallback {

    void onSuccess(Object result);

    void onError(ApiException e);
}
