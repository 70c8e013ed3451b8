/*
 * Implements X509 trust checks by handing them to the platform's default trust manager. If that
 * manager cannot be loaded, every client and server check throws a CertificateException, so all
 * certificates are rejected. In that case the list of accepted issuers is empty.
 */
package com.netease.nim.hotfix.net.param;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 证书
 */
final class SystemTrustManager implements X509TrustManager {

    // platform default trust manager; null if it could not be loaded
    private final X509TrustManager delegate = loadDefault();

    /**
     * Initialising the factory with a null KeyStore selects the platform's default trust store,
     * and the first X509TrustManager it offers is used. Any exception, or a factory that offers no
     * X509TrustManager, yields null.
     */
    private static X509TrustManager loadDefault() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate != null ? delegate.getAcceptedIssuers() : new X509Certificate[0];
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("No system trust manager available");
        }
        delegate.checkServerTrusted(arg0, arg1);
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("No system trust manager available");
        }
        delegate.checkClientTrusted(arg0, arg1);
    }
}
