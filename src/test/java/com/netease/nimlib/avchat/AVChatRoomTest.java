/*
 * Checks alice's multi-user rooms through the manager: creating, joining and leaving, the audience
 * role, live streaming, mapping a member known only by uid to its account, and refusing a call
 * that comes in during a room. The join helper creates the room and waits for both the join
 * callback and the onJoinedChannel state event. Other members are raw clients that join by request
 * and bring their own media engine through peerMedia.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.avchat.call.request.CallInviteRequest;
import com.netease.nimlib.avchat.call.request.JoinChannelRequest;
import com.netease.nimlib.avchat.call.response.model.CallInviteResponse;
import com.netease.nimlib.avchat.call.response.model.ControlNotify;
import com.netease.nimlib.avchat.call.response.model.JoinChannelResponse;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

/** Multi-user rooms through AVChatManager, with raw clients of the IM stand-in as the other members. */
@RunWith(RobolectricTestRunner.class)
public class AVChatRoomTest extends CallTestBase {

    private void join(String room, AVChatOptionalConfig config) throws Exception {
        manager.createRoom(room, "ext", callback("create"));
        await("create ok");
        // Joining waits for the callback and for onJoinedChannel, so a test can use the session as
        // soon as join returns.
        manager.joinRoom(room, AVChatType.VIDEO, config, callback("join"));
        await("join ok");
        await("state onJoinedChannel 200");
    }

    @Test
    public void createJoinAndLeaveARoom() throws Exception {
        // Joining a room that was never created fails with 404 before anything else runs.
        manager.joinRoom("room", AVChatType.VIDEO, null, callback("missing"));
        await("missing failed 404");
        // An observer ahead of state leaves inside onJoinedChannel; state still hears of the join.
        final InvocationHandler record = recorder("leaver ");
        // state is taken off and put back after the proxy, which registers the proxy ahead of it.
        manager.observeAVChatState(state, false);
        manager.observeAVChatState((AVChatStateObserver) Proxy.newProxyInstance(AVChatStateObserver.class.getClassLoader(),
                new Class<?>[]{AVChatStateObserver.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onJoinedChannel")) {
                            // The proxy unregisters itself while onJoinedChannel is being
                            // dispatched, then records the call anyway.
                            manager.observeAVChatState((AVChatStateObserver) proxy, false);
                        }
                        return record.invoke(proxy, method, args);
                    }
                }), true);
        manager.observeAVChatState(state, true);
        join("room", null);
        // join waited on state's line, so both observers heard of the join even though one left
        // mid-dispatch.
        assertTrue(has("leaver onJoinedChannel 200"));
        manager.createRoom("room", null, callback("again"));
        // Creating a room that already exists fails with 417 and leaves the joined room in place.
        await("again failed 417");
        assertTrue(impl().multiSession);

        manager.leaveRoom(callback("leave"));
        await("leave ok");
        // Leaving drops both the session and the engine.
        assertNull(impl().session);
        assertNull(impl().rtcEngine);
    }

    @Test
    public void aMemberKnownOnlyByUidIsMappedToItsAccount() throws Exception {
        join("mapped", new AVChatOptionalConfig().enableAudienceRole(false));
        RawClient bob = RawClient.login(port, "bob", 1);
        // Bob joins the same room by a raw request and gets back its chat id and a uid map.
        bob.send(new JoinChannelRequest("mapped", false));
        JoinChannelResponse joined = bob.nextResponse(9, 14);
        assertEquals(200, joined.getResponseCode());
        // Bob's engine joins in multi-user mode under the uid the server gave him.
        peerMedia(joined.chatId, joined.accountUidMap.get("bob"), true);
        await("peer onUserJoined");
        // At first alice's side knows bob only by uid, so no account-level onUserJoined is
        // reported yet.
        assertFalse(has("state onUserJoined bob"));
        // Moving the looper clock on 500 ms lets the pending uid be matched to bob. The pending
        // set is then empty, and mutes by account work.
        idleFor(500);
        await("state onUserJoined bob");
        assertTrue(impl().pendingUids.isEmpty());
        manager.muteRemoteAudio("bob", true);
        assertTrue(manager.isRemoteAudioMuted("bob"));
    }

    @Test
    public void roomsJoinAsAudienceByDefaultAndTheRoleCanChange() throws Exception {
        join("role", null);
        // With no config a room joins as audience, and leaving that role returns true.
        assertTrue(manager.isAudienceRole());
        assertTrue(manager.enableAudienceRole(false));
        assertFalse(manager.isAudienceRole());
    }

    @Test
    public void liveStartsAndStopsInALiveRoom() throws Exception {
        // Live is enabled in the config with a local live URL, and start and stop each report 200.
        join("live", new AVChatOptionalConfig().enableAudienceRole(false).enableLive(true).setLiveUrl("rtmp://127.0.0.1/live/room"));
        assertTrue(manager.startLive());
        await("state onStartLiveResult 200");
        assertTrue(manager.stopLive());
        await("state onStopLiveResult 200");
    }

    @Test
    public void anIncomingCallDuringARoomIsAnsweredBusy() throws Exception {
        join("busy", null);
        RawClient bob = RawClient.login(port, "bob", 1);
        bob.send(new CallInviteRequest(Collections.singletonList("alice"), (byte) AVChatType.AUDIO.getValue(), null));
        CallInviteResponse call = bob.nextResponse(9, 1);
        // Bob first gets his invite response, then a control notification on the same chat id
        // carrying BUSY.
        ControlNotify busy = bob.nextResponse(9, 9);
        assertEquals(call.chatId, busy.chatId);
        assertEquals(AVChatControlCommand.BUSY.getValue(), busy.command);
        // Alice's app is never told of the call.
        assertFalse(has("incoming"));
    }
}
