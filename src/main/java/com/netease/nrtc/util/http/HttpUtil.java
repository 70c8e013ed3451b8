/*
 * Sends body-less POST requests with 3-second connect and read timeouts and returns the status
 * code and response text. It also supplies a trust manager array that passes every certificate
 * decision to the platform's default X509 trust manager. post opens the connection, reads the
 * status, then drains the input stream through readStream, and it disconnects the connection on
 * success and on failure.
 */
package com.netease.nrtc.util.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpUtil {

    public static final class HttpResponse {
        public int statusCode;
        public String body;
    }

    public static HttpResponse post(String urlSpec) {
        HttpURLConnection connection = null;

        HttpResponse httpResponse = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlSpec).openConnection();
            // Copies the process-wide redirect setting onto this connection rather than choosing
            // its own.
            urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            connection = urlConnection;
            int code = connection.getResponseCode();
            // getInputStream throws for status 400 and above, so such replies end in the catch
            // just as timeouts and bad URLs do, and the method returns null instead of a response
            // carrying the code.
            String result = readStream(connection.getInputStream());

            httpResponse = new HttpResponse();
            httpResponse.statusCode = code;
            httpResponse.body = result;

        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResponse;
    }



    /**
     * Reads 1024-byte chunks until read returns -1 and decodes them with the platform default
     * charset; a null stream gives "". Closing the buffered wrapper also closes the stream it was
     * given.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        BufferedInputStream in = null;
        String value = "";

        try {
            in = new BufferedInputStream(inputStream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int realLen;
            while ((realLen = in.read(buf)) >= 0) {
                out.write(buf, 0, realLen);
            }
            value = out.toString();
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return value;
    }

    /**
     * 查找系统默认的X509证书校验器
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted certificates.
        factory.init((KeyStore) null);
        // Returns the first X509 manager found; if there is none, the KeyStoreException reaches
        // callers as a GeneralSecurityException.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No default X509TrustManager");
    }

    /***
     * 使用系统默认的证书校验
     */
    static TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            // Builds a fresh default manager on each call; if that fails, it reports no issuers
            // rather than throwing.
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (GeneralSecurityException e) {
                return new X509Certificate[0];
            }
        }

        @Override
        public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            try {
                // CertificateException is itself a GeneralSecurityException, so it is caught first
                // and rethrown unchanged; only other setup failures are wrapped, because this
                // method may throw only CertificateException.
                defaultTrustManager().checkClientTrusted(certs, authType);
            } catch (CertificateException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            try {
                // Same delegation as checkClientTrusted, applied to the server's chain.
                defaultTrustManager().checkServerTrusted(certs, authType);
            } catch (CertificateException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }
    }};

}
