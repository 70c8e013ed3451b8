/*
 * Turns a body read by JsonCallback into a listener call on the main looper: a blank body is a
 * network error, otherwise it is parsed as a JSONObject and passed on raw or mapped to the
 * callback's type.
 */
package com.netease.nim.hotfix.http;

import java.util.ArrayList;

import org.json.JSONObject;

import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.ResponseCode;

final class JsonSuccessTask implements Runnable {
    private String body;
    private ArrayList cookies;
    private JsonCallback owner;

    JsonSuccessTask(JsonCallback owner, String body, ArrayList cookies) {
        this.owner = owner;
        this.body = body;
        this.cookies = cookies;
    }

    public final void run() {
        if (body == null || body.toString().trim().equals("")) {
            owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_NETWORK_ERROR, null));
            return;
        }

        try {
            JSONObject json = new JSONObject(body.toString());
            if (this.owner.type == null) {
                owner.listener.onSuccess(json);
            } else {
                Object object = JsonMapper.fromJson(json, owner.type);
                // A null result from JsonMapper means the class could not be instantiated, and it
                // is reported as a parse error.
                if (object != null)
                    owner.listener.onSuccess(object);
                else
                    owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_PATCH_INFO_PARSE_ERROR, null));
            }
        } catch (Exception e) {
            // Exceptions thrown by the listener's onSuccess are caught here too and reported
            // through onFailure.
            owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_PATCH_INFO_PARSE_ERROR, e.getMessage()));
            e.printStackTrace();
        }
    }
}
