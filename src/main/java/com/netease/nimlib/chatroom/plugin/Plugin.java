package com.netease.nimlib.chatroom.plugin;

import android.content.Context;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.chatroom.ChatRoomCore;
import com.netease.nimlib.chatroom.ChatRoomServiceImpl;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.BaseMsgService;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The chat-room module: serves ChatRoomService, and logs out of the rooms as the account logs
 * out. Its responses come on the rooms' own links, so it registers none on the IM link.
 */
public final class Plugin implements com.netease.nimlib.plugin.SdkPlugin {

    @Override
    public Map<Class<?>, Class<? extends BaseMsgService>> getServices() {
        return Collections.<Class<?>, Class<? extends BaseMsgService>>singletonMap(ChatRoomService.class, ChatRoomServiceImpl.class);
    }

    @Override
    public Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
        return null;
    }

    @Override
    public MsgAttachment parseAttachment(int type, JSONObject json) {
        return null;
    }

    @Override
    public void onLogout(Context context) {
        ChatRoomCore.Holder.INSTANCE.logout();
    }
}
