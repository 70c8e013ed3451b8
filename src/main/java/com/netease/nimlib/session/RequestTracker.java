/*
 * Shared singleton map from serial id to sent request. RequestManager removes an entry when it
 * dispatches a reply with that id or when the matching task times out.
 */
package com.netease.nimlib.session;

import com.netease.nimlib.biz.request.BaseRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests sent and not answered yet, by serial id, so that a reply can be matched to its
 * request.
 */
public final class RequestTracker {
    public final Map<Short, BaseRequest> pending = new ConcurrentHashMap<>();

    /**
     * Records the request before it is sent. Requests that get no reply leave their entry, which
     * the next request with the same serial id replaces.
     */
    public final boolean track(BaseRequest request, Object owner, Object tag) {
        // Serial ids are shorts, so a repeated id overwrites the older request's entry.
        pending.put(request.getHeader().serialId, request);
        return true;
    }

    public static final class Holder {
        public static final RequestTracker INSTANCE = new RequestTracker();
    }
}
