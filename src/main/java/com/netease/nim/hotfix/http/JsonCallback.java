/*
 * Reads a whole JSON response body as a string on OkHttp's callback thread, optionally logs it,
 * gathers Set-Cookie values, and hands both to a JsonSuccessTask on the main looper; failures go
 * through JsonFailureTask. Parsing happens later, in the posted task.
 */
package com.netease.nim.hotfix.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.callback.ResponseCallback;
import com.netease.nim.hotfix.core.HotfixSdk;

public final class JsonCallback implements Callback {
    ResponseCallback listener;
    /**
     * Target class for JsonMapper; when null the listener gets the raw JSONObject.
     */
    Class type;
    private Handler handler;

    public JsonCallback(HotfixLogger logger) {
        this.listener = logger.callback;;
        this.type = logger.clazz;;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void onFailure(Call call, IOException e) {
        handler.post(new JsonFailureTask(this, e));
    }

    public final void onResponse(Call call, Response response) throws IOException {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            // A connection lost while the body is read fails the call, as a failed connect does.
            onFailure(call, e);
            return;
        }
        if (HotfixSdk.getOptions().outputDebugLog)
            HotfixLogger.debug(new StringBuilder("http on response=").append(body).toString());
        ArrayList<String> cookies = getCookies(response.headers());
        handler.post(new JsonSuccessTask(this, body, cookies));
    }

    /**
     * Header names are compared without case and every matching value is kept in header order; a
     * response with none yields an empty list, not null.
     */
    private static ArrayList<String> getCookies(Headers headers) {
        ArrayList<String> cookies = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.name(i).equalsIgnoreCase("Set-Cookie")) {
                cookies.add(headers.value(i));
            }
        }
        return cookies;
    }
}
