/*
 * Two-step response callback: SessionRouter calls onDispatch, then onReceive, with the same
 * decoded response on its executor.
 */
package com.netease.nimlib.session.handler;

import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Where the session router hands each response: first to be matched to its request, then to be
 * handled.
 */
public interface SessionListener {
    boolean onDispatch(ResponseData data);

    boolean onReceive(ResponseData data);
}
