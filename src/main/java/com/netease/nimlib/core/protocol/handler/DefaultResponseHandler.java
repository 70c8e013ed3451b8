/*
 * Hands a reply to ResponseHandler.notifyResult, with or without the reply as its payload.
 */
package com.netease.nimlib.core.protocol.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Completes the caller's result with the reply's code; the result is the reply itself when
 * withResponse is set, else null.
 */
public class DefaultResponseHandler extends ResponseHandler {
    /**
     * Fixed at construction, for callers that need the reply body.
     */
    private final boolean withResponse;

    public DefaultResponseHandler(boolean withResponse) {
        this.withResponse = withResponse;
    }

    @Override
    public void handle(ResponseData response) {
        notifyResult(response, withResponse ? response : null);
    }
}
