/*
 * Registers one MsgResponseHandler for three response types and nothing else: it adds no service
 * classes and parses no attachments.
 */
package com.netease.nimlib.msg.plugin;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.msg.handler.MsgResponseHandler;
import com.netease.nimlib.msg.response.MsgResponse;
import com.netease.nimlib.msg.response.MultiportConfigResponse;
import com.netease.nimlib.msg.response.PullHistoryResponse;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.BaseMsgService;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages, files and settings module: its services are the SDK's own (ServiceProxy), so it
 * brings only the handlers of its replies and pushes.
 */
public final class Plugin implements SdkPlugin {
    @Override
    public Map<Class<?>, Class<? extends BaseMsgService>> getServices() {
        // An empty immutable map rather than null, so it can be iterated without a null check but
        // cannot be added to.
        return Collections.emptyMap();
    }

    @Override
    public Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
        // One instance serves message, history-pull and multiport-config responses. A new instance
        // is made on each call to this method.
        ResponseHandler handler = new MsgResponseHandler();
        Map<Class<? extends ResponseData>, ResponseHandler> handlers = new HashMap<>();
        handlers.put(MsgResponse.class, handler);
        handlers.put(PullHistoryResponse.class, handler);
        handlers.put(MultiportConfigResponse.class, handler);
        return handlers;
    }

    @Override
    public MsgAttachment parseAttachment(int type, JSONObject json) {
        // Returns null for every type and JSON.
        return null;
    }
}
