package com.netease.nimlib.avchat.plugin;

import android.content.Context;

import com.netease.nimlib.avchat.ChatCallService;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallStateResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallQualityResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallTokenResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallStatsResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallNotifyResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallControlResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallEndResponse;
import com.netease.nimlib.avchat.call.protocol.response.RecordResponse;
import com.netease.nimlib.avchat.call.protocol.response.CallJoinResponse;
import com.netease.nimlib.avchat.call.response.UidMappingResponse;
import com.netease.nimlib.avchat.call.protocol.response.ChannelStatusResponse;
import com.netease.nimlib.avchat.call.protocol.response.ChatMemberResponse;
import com.netease.nimlib.avchat.callevent.handler.AVChatResponseHandler;
import com.netease.nimlib.avchat.callevent.handler.RecordSyncHandler;
import com.netease.nimlib.avchat.callevent.handler.ChatMemberSyncHandler;
import com.netease.nimlib.avchat.call.service.AVChatServiceImpl;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.util.JsonHelper;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the call service, its response handlers and the call-record attachment parser with the
 * SDK.
 */
public class Plugin implements SdkPlugin {
    public Plugin() {
    }

    /**
     * Nothing to do on login.
     */
    @Override
    public final void onLogin(Context context) {
    }

    /**
     * Single entry: ChatCallService is served by AVChatServiceImpl.
     */
    @Override
    public final Map<Class<?>, Class<? extends BaseMsgService>> getServices() {
        HashMap services = new HashMap(1);
        services.put(ChatCallService.class, AVChatServiceImpl.class);
        return services;
    }

    @Override
    public final Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
        // Most response types share one handler instance. Record and member responses get their
        // own handler types, and CallQualityResponse gets a separate AVChatResponseHandler
        // instance.
        Map handlers = new HashMap<>();
        AVChatResponseHandler sharedHandler = new AVChatResponseHandler();
        handlers.put(CallStateResponse.class, sharedHandler);
        handlers.put(CallJoinResponse.class, sharedHandler);
        handlers.put(CallControlResponse.class, sharedHandler);
        handlers.put(CallInfoResponse.class, sharedHandler);
        handlers.put(ChannelStatusResponse.class, sharedHandler);
        handlers.put(CallEndResponse.class, sharedHandler);
        handlers.put(CallStatsResponse.class, sharedHandler);
        handlers.put(RecordResponse.class, new RecordSyncHandler());
        handlers.put(CallQualityResponse.class, new AVChatResponseHandler());
        handlers.put(ChatMemberResponse.class, new ChatMemberSyncHandler());
        handlers.put(CallTokenResponse.class, sharedHandler);
        handlers.put(CallNotifyResponse.class, sharedHandler);
        handlers.put(UidMappingResponse.class, sharedHandler);
        return handlers;
    }

    /**
     * Only avchat messages whose "id" is 101 or 102 become a CallRecord. Everything else returns
     * null.
     */
    @Override
    public final MsgAttachment parseAttachment(int type, JSONObject json) {
        if(type == MsgTypeEnum.avchat.getValue()) {
            int id = JsonHelper.getInt(json, "id");
            if(id == 101 || id == 102) {
                CallRecord attachment = CallRecord.fromJson(json);
                return attachment;
            }
        }

        return null;
    }

    /**
     * Nothing to do on logout.
     */
    @Override
    public final void onLogout(Context context) {
    }
}
