/*
 * A sent request with a 30-second default timeout. RequestManager calls onResponse or onFailed on
 * it once, and subclasses can override the timeout and the handling of replies.
 */
package com.netease.nimlib.session.task;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.service.MsgTask;

/**
 * A request on its way: it waits up to its timeout for the reply with its serial id.
 */
public class RequestTask {
    private final BaseRequest request;

    public RequestTask(BaseRequest request, RequestPriority priority) {
        this.request = request;
    }

    public final BaseRequest getRequest() {
        return request;
    }

    /**
     * Milliseconds to wait for the reply.
     */
    public long getTimeout() {
        // 30000 ms, that is 30 s; subclasses override this for other waits.
        return 30000L;
    }

    /**
     * Called with the reply; the response handlers complete the caller's result.
     */
    public void onResponse(ResponseData response) {
    }

    /**
     * Completes the caller's pending result with the failure code.
     */
    public void onFailed(short code) {
        // Only a MsgTask invocation is completed; with any other or a null invocation, nothing
        // here reports a result. For example, a timeout sets code 408, so the callback's onFailed
        // gets 408.
        if (request.invocation instanceof MsgTask) {
            MsgTask task = (MsgTask) request.invocation;
            task.setCode(code);
            task.execute();
        }
    }
}
