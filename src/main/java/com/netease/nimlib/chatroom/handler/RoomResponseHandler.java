/*
 * Gives the chat-room handlers one final path to report a reply. onResponse passes the response
 * and payload to ResponseHandler.notifyResult unchanged.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Base of the chat-room handlers: a reply's payload goes to the call that sent its request.
 */
public abstract class RoomResponseHandler extends ResponseHandler {
    protected final void onResponse(ResponseData response, Object payload) {
        notifyResult(response, payload);
    }
}
