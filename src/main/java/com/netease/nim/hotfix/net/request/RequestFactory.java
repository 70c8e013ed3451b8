/*
 * Builds OkHttp requests from a URL and RequestParams maps. POST sends the parameters as a
 * form-encoded body. GET encodes them into the query string and copies a second map into the
 * request headers.
 */
package com.netease.nim.hotfix.net.request;

import android.net.Uri;

import java.util.Map;

import com.netease.nim.hotfix.net.param.RequestParams;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

public final class RequestFactory {

    static {
        MediaType.parse("application/octet-stream");
    }

    public static Request buildPostRequest(String url, RequestParams params) {
        FormBody form = null;
        FormBody.Builder builder = new FormBody.Builder();
        // Null params give an empty form body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        Headers.Builder builder1 = new Headers.Builder();
        form = builder.build();
        Headers headers = builder1.build();
        Request request = new Request.Builder()
                .url(url)
                .post(form)
                .headers(headers)
                .build();

        return request;
    }

    public static Request buildGetRequest(String url, RequestParams params, RequestParams headers) {
        StringBuilder sb = new StringBuilder(url).append("?");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                // Keys and values are percent-encoded with Uri.encode, so an & or = inside them
                // does not split a pair.
                sb.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue())).append("&");
            }
        }
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, String> entry : headers.params.entrySet()) {
            headerBuilder.add(entry.getKey(), entry.getValue());
        }
        Headers h = headerBuilder.build();
        // Dropping the last character removes the trailing &, or the lone ? when there are no
        // parameters. For example, base U with a=1 builds U?a=1& and then becomes U?a=1.
        return new Request.Builder().url(sb.substring(0, sb.length() - 1)).get().headers(h).build();
    }
}
