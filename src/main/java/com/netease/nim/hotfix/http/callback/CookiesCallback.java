package com.netease.nim.hotfix.http.callback;

import java.util.ArrayList;

/**
 * 支持返回cookies的回调接口
 */
public interface CookiesCallback extends ResultCallback {

    // 返回Cookie
    void onCookies(ArrayList<String> cookies);

}
