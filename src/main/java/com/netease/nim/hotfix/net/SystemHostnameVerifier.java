/*
 * Checks each TLS hostname by passing it to the platform's default HTTPS hostname verifier,
 * fetched again on every call.
 */
package com.netease.nim.hotfix.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 校验
 */
final class SystemHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
