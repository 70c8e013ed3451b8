/*
 * Copies each outgoing request with two headers added, a client identifier and the SDK version,
 * then passes the copy on down the chain.
 */
package com.netease.nim.hotfix.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class UserAgentInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request requestWithUserAgent = request.newBuilder()
                .addHeader("User-Agent", "NIM-HOTFIX-AOS")
                .addHeader("Hotfix-SDK-Ver", "1.1.3")
                .build();
        return chain.proceed(requestWithUserAgent);
    }
}
