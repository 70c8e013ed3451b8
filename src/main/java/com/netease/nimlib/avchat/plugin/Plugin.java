/*
 * Supplies the call module's parts as maps and one parser. Each map getter builds a new map on
 * every call, so a caller can keep or change the map it gets without affecting later results. The
 * plugin holds no fields, the login and logout hooks are empty, and only parseAttachment looks at
 * its input.
 */
package com.netease.nimlib.avchat.plugin;

import android.content.Context;

import com.netease.nimlib.avchat.ChatCallService;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.response.UidMappingResponse;
import com.netease.nimlib.avchat.call.response.model.CallCommandResponse;
import com.netease.nimlib.avchat.call.response.model.CallInviteResponse;
import com.netease.nimlib.avchat.call.response.model.CallRecordNotify;
import com.netease.nimlib.avchat.call.response.model.CalleeAckResponse;
import com.netease.nimlib.avchat.call.response.model.ControlNotify;
import com.netease.nimlib.avchat.call.response.model.CreateChannelResponse;
import com.netease.nimlib.avchat.call.response.model.HangUpNotify;
import com.netease.nimlib.avchat.call.response.model.JoinChannelResponse;
import com.netease.nimlib.avchat.call.response.model.KeepCallingResponse;
import com.netease.nimlib.avchat.call.response.model.OfflineCallRecordNotify;
import com.netease.nimlib.avchat.call.response.model.OnlineAckNotify;
import com.netease.nimlib.avchat.callevent.handler.AVChatResponseHandler;
import com.netease.nimlib.avchat.callevent.handler.RecordSyncHandler;
import com.netease.nimlib.avchat.callevent.handler.OfflineRecordSyncHandler;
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
    /**
     * The constructor is empty, since there is nothing to set up.
     */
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
        // A raw HashMap with capacity 1. The key is the service interface and the value is the
        // implementation class, so no service instance is created here.
        HashMap services = new HashMap(1);
        services.put(ChatCallService.class, AVChatServiceImpl.class);
        return services;
    }

    @Override
    public final Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
        // The call responses share one handler instance; the record notifies get their own
        // handler types.
        Map handlers = new HashMap<>();
        // The same object is registered for eleven response types. Any state it keeps is therefore
        // shared by all of them; for example, an invite and the hang-up notify reach one instance.
        AVChatResponseHandler sharedHandler = new AVChatResponseHandler();
        handlers.put(CallInviteResponse.class, sharedHandler);
        handlers.put(CallInfoResponse.class, sharedHandler);
        handlers.put(KeepCallingResponse.class, sharedHandler);
        handlers.put(CallCommandResponse.class, sharedHandler);
        handlers.put(CalleeAckResponse.class, sharedHandler);
        handlers.put(HangUpNotify.class, sharedHandler);
        handlers.put(ControlNotify.class, sharedHandler);
        handlers.put(OnlineAckNotify.class, sharedHandler);
        handlers.put(CreateChannelResponse.class, sharedHandler);
        handlers.put(JoinChannelResponse.class, sharedHandler);
        handlers.put(UidMappingResponse.class, sharedHandler);
        // Every call to this method creates new record handlers and a new shared handler, so no
        // instance is reused from one call to the next.
        handlers.put(CallRecordNotify.class, new RecordSyncHandler());
        handlers.put(OfflineCallRecordNotify.class, new OfflineRecordSyncHandler());
        return handlers;
    }

    /**
     * Only avchat messages whose "id" is 101 or 102 become a CallRecord. Everything else returns
     * null.
     */
    @Override
    public final MsgAttachment parseAttachment(int type, JSONObject json) {
        // The message type is checked first, so JSON of any other type is never read for an id.
        if(type == MsgTypeEnum.avchat.getValue()) {
            // Example: type avchat with an id of 101 passes both checks and gives a CallRecord,
            // while an id of 100 falls through to null.
            int id = JsonHelper.getInt(json, "id");
            if(id == 101 || id == 102) {
                // The whole object is serialized again with toString, so CallRecord.parse works
                // from the text, not from the JSONObject.
                return CallRecord.parse(json.toString());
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
