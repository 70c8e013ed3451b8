/*
 * Base class for response handlers. A subclass receives each decoded response in handle, can fetch
 * the request that response answers, and can complete the waiting caller through notifyResult.
 * notifyResult acts only when the request's invocation is a MsgTask.
 */
package com.netease.nimlib.biz.handler;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.service.MsgTask;

/**
 * Handles the responses of the classes it is registered for.
 */
public abstract class ResponseHandler {
    public abstract void handle(ResponseData response);

    /**
     * The request the response answers, or null for a push.
     */
    protected final BaseRequest getRequest(ResponseData response) {
        return response.request;
    }

    /**
     * Completes the caller's pending result with the response code and the given result.
     */
    protected final void notifyResult(ResponseData response, Object result) {
        BaseRequest request = response.request;
        // A push has no request, and a request may carry some other kind of invocation. In both
        // cases nothing is completed.
        if (request != null && request.invocation instanceof MsgTask) {
            MsgTask task = (MsgTask) request.invocation;
            task.setCode(response.getResponseCode());
            task.setResult(result);
            task.execute();
        }
    }
}
