/*
 * Reads a response body as text, parses it as JSON on the main thread and passes the result to the
 * holder's ResultCallback, either as a raw JSONObject or mapped into the holder's response class
 * by JsonMapper. Set-Cookie header values are collected too and handed over afterwards when the
 * callback is a CookiesCallback.
 */
package com.netease.nim.hotfix.http.response;

import android.os.Handler;
import android.os.Looper;

import com.netease.nim.hotfix.http.callback.CookiesCallback;
import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.http.callback.ResultCallback;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.sdk.ResponseCode;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

public class JsonCallback implements Callback {

    private ResultCallback callback;

    private Handler handler;
    private Class<?> responseClass;
    private final String setCookieHeader = "Set-Cookie";

    public JsonCallback(RequestHolder holder) {
        callback = holder.callback;
        responseClass = holder.responseClass;
        // Main-looper handler, so all ResultCallback methods run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new ApiException(ResponseCode.DOWNLOAD_NETWORK_ERROR, e.getMessage()));
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        final String result;
        try {
            // string() blocks until the body is fully read, so it runs here on OkHttp's thread
            // before anything is posted.
            result = response.body().string();
        } catch (IOException e) {
            // A connection lost while the body is read fails the call, as a failed connect does.
            onFailure(call, e);
            return;
        }
        // 提取Set-Cookie响应头
        final ArrayList<String> cookies = extractSetCookies(response.headers());
        handler.post(new Runnable() {
            @Override
            public void run() {
                parseResponse(result);
                // Cookies are delivered after onSuccess or onError, in the same main-thread task.
                if (callback instanceof CookiesCallback) {
                    ((CookiesCallback) callback).onCookies(cookies);
                }
            }
        });
    }

    private ArrayList<String> extractSetCookies(Headers headers) {
        ArrayList<String> setCookies = new ArrayList<>();
        for (int i = 0; i < headers.size(); ++i) {
            if (headers.name(i).equalsIgnoreCase(setCookieHeader)) {
                setCookies.add(headers.value(i));
            }
        }
        return setCookies;
    }

    private void parseResponse(Object response) {
        // An empty or whitespace-only body reports DOWNLOAD_NETWORK_ERROR.
        if (response == null || response.toString().trim().equals("")) {
            callback.onError(new ApiException(ResponseCode.DOWNLOAD_NETWORK_ERROR, null));
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response.toString());
                // Without a response class the parsed JSONObject itself is the result.
                if (responseClass == null) {
                    callback.onSuccess(jsonObject);
                } else {
                    Object o = JsonMapper.fromJson(jsonObject, responseClass);
                    // JsonMapper returns null only when the class can't be instantiated; a partly
                    // filled object still counts as success.
                    if (o != null) {
                        callback.onSuccess(o);
                    } else {
                        callback.onError(new ApiException(ResponseCode.DOWNLOAD_PATCH_INFO_PARSE_ERROR, null));
                    }
                }
            } catch (Exception e) {
                // Reached when the body is not a JSON object, such as [1] or plain text.
                callback.onError(new ApiException(ResponseCode.DOWNLOAD_PATCH_INFO_PARSE_ERROR, e.getMessage()));
                e.printStackTrace();
            }
        }
    }
}
