/*
 * Builds OkHttp requests from RequestParams maps. POST puts the params in a form-encoded body and
 * GET appends them, URL-encoded, to the query string. Both copy a second map into the request
 * headers, and a null map for either simply adds nothing.
 */
package com.netease.nim.hotfix.http.request;

import android.net.Uri;

import com.netease.nim.hotfix.net.param.RequestParams;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

/**
 * 请求工厂
 */
public class RequestFactory {
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    public static Request buildPostRequest(String url, RequestParams params) {
        // With null headers the request carries no headers of its own, only those the shared
        // client's interceptor adds.
        return buildPostRequest(url, params, null);
    }

    /**
     * Params become a form-encoded body; the second RequestParams map supplies the headers.
     */
    public static Request buildPostRequest(String url, RequestParams params, RequestParams headers) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            // Null params give an empty form body, so the POST is still sent, just without fields.
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.params.entrySet()) {
                // A header name or value that OkHttp rejects, such as one holding a newline, makes
                // add throw IllegalArgumentException here.
                headersBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        FormBody formBody = formBuilder.build();
        Headers headersParmas = headersBuilder.build();
        // headers() replaces all of the builder's headers, so this map must hold every per-request
        // header.
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .headers(headersParmas)
                .build();
        return request;
    }
    public static Request buildGetRequest(String url, RequestParams params, RequestParams headers) {
        // Each pair ends in "&" and the last character is cut afterwards: "u" with a=1, b=2 gives
        // "u?a=1&b=2", and with no params just "u".
        StringBuilder stringBuilder = new StringBuilder(url).append("?");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                // Uri.encode escapes reserved characters, so a value "a b&c" is sent as
                // "a%20b%26c" and cannot split into extra pairs.
                stringBuilder.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue())).append("&");
            }
        }
        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.params.entrySet()) {
                headersBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        Headers headersParmas = headersBuilder.build();
        Request request = new Request.Builder()
                .url(stringBuilder.substring(0, stringBuilder.length() - 1))
                .get()
                .headers(headersParmas)
                .build();
        return request;
    }


}
