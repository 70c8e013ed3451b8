/*
 * Holds one OkHttpClient, configured once when the class loads, and sends requests through it
 * asynchronously. The client checks hostnames with the platform verifier, adds SDK headers to each
 * request, keeps cookies in memory, and uses 30-second connect, read and write timeouts. Each
 * method returns the enqueued Call so the caller can cancel it. Results arrive through the
 * callback built around the given HotfixLogger.
 */
package com.netease.nim.hotfix.net;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.cookie.InMemoryCookieJar;
import com.netease.nim.hotfix.net.param.RequestParams;
import com.netease.nim.hotfix.http.DownloadCallback;
import com.netease.nim.hotfix.http.JsonCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Http client
 */
public final class HttpClient {
    private static OkHttpClient client;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 域名校验器
        builder.hostnameVerifier(new SystemHostnameVerifier());

        builder.addInterceptor(new UserAgentInterceptor());

        builder.cookieJar(new InMemoryCookieJar());
        // 连接超时等client配置
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        builder.followRedirects(true);

        builder.sslSocketFactory(RequestParams.createSslSocketFactory(), RequestParams.createTrustManager());

        client = builder.build();
    }

    public static Call execute(Request request, HotfixLogger l) {
        Call call = client.newCall(request);
        call.enqueue(new JsonCallback(l));
        return call;
    }

    public static Call executeDownload(Request request, HotfixLogger l) {
        Call call = client.newCall(request);
        call.enqueue(new DownloadCallback(l));
        return call;
    }
}
