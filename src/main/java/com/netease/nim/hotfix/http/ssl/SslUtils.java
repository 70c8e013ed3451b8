/*
 * Builds the TLS pieces for HttpClient from the platform's default trust store: a trust manager
 * that checks server certificates against the system CAs, and a socket factory whose context
 * trusts only that manager.
 */
package com.netease.nim.hotfix.http.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 支持Https
 */
public class SslUtils {

    /**
     * 创建安全Socket工厂
     */
    public static SSLSocketFactory createSocketFactory() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            TrustManager[] trustManagers = new TrustManager[]{createTrustManager()};
            // A null key manager means no client certificate is offered.
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sslContext.getSocketFactory();
    }

    /**
     * 创建系统默认的信任管理器
     */
    public static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the system's default trusted CAs.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        // Reached when the factory fails or offers no X509 trust manager.
        throw new IllegalStateException("No default X509TrustManager");
    }

}
