/*
 * Run on the main looper for a JsonCallback whose request or body read failed, reporting the
 * exception message to the listener under the network error code.
 */
package com.netease.nim.hotfix.http;

import java.io.IOException;

import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.ResponseCode;

final class JsonFailureTask implements Runnable {
    private IOException exception;
    private JsonCallback owner;

    JsonFailureTask(JsonCallback owner, IOException e) {
        this.owner = owner;
        this.exception = e;
    }

    public final void run() {
        owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_NETWORK_ERROR, exception.getMessage()));
    }
}
