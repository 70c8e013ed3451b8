/*
 * Holds a request's string parameters in a concurrent map and builds the TLS pieces used for
 * requests. createSslSocketFactory puts a new SystemTrustManager into an SSLContext that has no
 * client keys, and put drops any pair with a null key or value.
 */
package com.netease.nim.hotfix.net.param;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class RequestParams {

    /**
     * Each call builds a new context and a new trust manager; nothing is cached between calls.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered. Server trust comes from the
            // trust manager alone.
            sc.init(null, new X509TrustManager[]{createTrustManager()}, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sc.getSocketFactory();
    }

    public static X509TrustManager createTrustManager() {
        // Each call builds a new instance, which loads the platform trust store again.
        X509TrustManager trustManager = new SystemTrustManager();
        return trustManager;
    }

    /**
     * The constructor replaces this initial map, so every instance starts with an empty map.
     */
    public ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>(); //请求参数的容器

    public RequestParams() {
        this(null);
    }

    private RequestParams(Map map) {
        // Keys and values are assumed to be Strings; RequestFactory casts the entries that way.
        params = new ConcurrentHashMap<>();
    }

    public void put(String key, String value) {
        // ConcurrentHashMap throws on a null key or value, so such pairs are silently dropped
        // instead.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }
}
