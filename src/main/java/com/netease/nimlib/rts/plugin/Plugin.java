/*
 * Builds new maps on each call: one service binding, RtsService to RtsServiceImpl, and eight
 * response types routed to RtsResponseHandler objects. The plugin holds no fields, so calling the
 * getters again gives equal but separate maps and handler instances.
 */
package com.netease.nimlib.rts.plugin;

import android.content.Context;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.rts.RtsService;
import com.netease.nimlib.rts.protocol.handler.impl.RtsResponseHandler;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsAckResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCloseResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsControlResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCreateResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsInviteRespAck;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsJoinResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsKeepCallingResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsSyncResponse;
import com.netease.nimlib.rts.service.impl.RtsServiceImpl;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.BaseMsgService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the RTS service and response handlers with the SDK. Init and start do nothing.
 */
public class Plugin implements SdkPlugin {
    @Override
    public final void onInit(Context context) {

    }

    @Override
    public final void onStart(Context context) {

    }

    @Override
    public final Map<Class<?>, Class<? extends BaseMsgService>> getServices() {
        // Capacity 1 matches the single entry put below.
        Map<Class<?>, Class<? extends BaseMsgService>> map = new HashMap<Class<?>, Class<? extends BaseMsgService>>(1);

        // Maps the interface type to its implementation class; no instance is created here.
        map.put(RtsService.class, RtsServiceImpl.class);

        return map;
    }

    @Override
    public final Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
        // This method creates a new map and new handlers on every call, so no handler is shared
        // between two calls.
        Map<Class<? extends ResponseData>, ResponseHandler> map = new HashMap<Class<? extends ResponseData>, ResponseHandler>();
        // One handler instance is shared by the seven response types below. Create responses get a
        // separate instance.
        RtsResponseHandler handler = new RtsResponseHandler();
        map.put(RtsInviteRespAck.class, handler);
        map.put(RtsAckResponse.class, handler);
        map.put(RtsCloseResponse.class, handler);
        map.put(RtsKeepCallingResponse.class, handler);
        map.put(RtsControlResponse.class, handler);
        map.put(RtsSyncResponse.class, handler);
        map.put(RtsJoinResponse.class, handler);
        // A create response reaches a different RtsResponseHandler object from the other seven, so
        // any state held in a handler is not shared between create and the rest. Registering the
        // shared handler here as well would join them.
        map.put(RtsCreateResponse.class, new RtsResponseHandler());

        return map;
    }

    @Override
    public final MsgAttachment parseAttachment(int msgType, JSONObject data) {
        // Always null: this plugin parses no message attachments.
        return null;
    }
}
