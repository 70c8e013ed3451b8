/*
 * Declares what a feature module contributes: service classes, response handlers and attachment
 * parsing, plus life-cycle hooks. SdkPluginRegistry creates each plugin with newInstance, so an
 * implementation needs a public no-argument constructor.
 */
package com.netease.nimlib.plugin;

import android.content.Context;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.BaseMsgService;

import org.json.JSONObject;

import java.util.Map;

/**
 * A feature module of the SDK: the services it serves, the handlers of its responses, the message
 * attachments it parses, and hooks for the SDK's life cycle, which do nothing unless overridden.
 */
public interface SdkPlugin {
    /**
     * Service interface to the class that serves it.
     */
    Map<Class<?>, Class<? extends BaseMsgService>> getServices();

    /**
     * Maps each response data class to the handler that processes it.
     */
    Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers();

    /**
     * The attachment of a message of the given type, or null when the plugin doesn't parse it.
     */
    MsgAttachment parseAttachment(int type, JSONObject json);

    /**
     * At SDK init.
     */
    default void onInit(Context context) {
    }

    /**
     * Once the SDK has started, after onInit.
     */
    default void onStart(Context context) {
    }

    /**
     * Once the account's data is open.
     */
    default void onLogin(Context context) {
    }

    /**
     * After logout.
     */
    default void onLogout(Context context) {
    }
}
