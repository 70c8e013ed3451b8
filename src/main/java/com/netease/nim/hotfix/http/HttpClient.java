/*
 * Builds one shared OkHttp client when the class loads and hands each request to it
 * asynchronously, with JsonCallback or DownloadCallback turning the reply into ResultCallback
 * calls. Every request made through this client shares the same added headers, in-memory cookie
 * store, 30-second timeouts and TLS setup, so cookies set by one response are sent on later
 * matching requests.
 */
package com.netease.nim.hotfix.http;

import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.http.cookie.MemoryCookieJar;
import com.netease.nim.hotfix.http.response.DownloadCallback;
import com.netease.nim.hotfix.http.response.JsonCallback;
import com.netease.nim.hotfix.http.ssl.SslUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * Built once in the static block and reused by both enqueue methods, so all calls share its
     * connection pool and cookie jar.
     */
    private static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 主机名校验
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Defers to the platform's default HTTPS hostname check.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        // 设置拦截器
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Runs for every request, so the two headers reach the server on both JSON and
                // download calls.
                Request request = chain.request()
                        .newBuilder()
                        .addHeader("User-Agent", "NIM-HOTFIX-AOS")
                        .addHeader("Hotfix-SDK-Ver", "1.1.2")
                        .build();
                return chain.proceed(request);
            }
        });
        // 设置请求的Cookie
        builder.cookieJar(new MemoryCookieJar());

        // 设置超时
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        // 跟随重定向
        builder.followRedirects(true);

        // https支持
        builder.sslSocketFactory(SslUtils.createSocketFactory(), SslUtils.createTrustManager());
        // The socket factory and trust manager set just above both rest on SslUtils' system
        // default trust manager; every setting is fixed once the client is built.
        client = builder.build();
    }

    /**
     * Returns the Call so the caller can cancel it; results arrive on the main thread through
     * JsonCallback.
     */
    public static Call enqueueJson(Request request, RequestHolder holder) {
        Call call = client.newCall(request);
        call.enqueue(new JsonCallback(holder));
        return call;
    }

    /**
     * The holder must carry a ProgressCallback and a file path, or DownloadCallback fails when it is
     * constructed.
     */
    public static Call enqueueDownload(Request request, RequestHolder holder) {
        Call call = client.newCall(request);
        call.enqueue(new DownloadCallback(holder));
        return call;
    }
}
