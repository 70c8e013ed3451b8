/*
 * Drives RtsManager real-time sessions between the SDK and RawClient peers on ImServer. Every
 * callback, observer and channel-state event is written as a text line into one shared list, and
 * await() waits for an exact line while running the Robolectric main looper, so tests check
 * outcomes as strings such as "start ok " or "callee ack CALLEE_ACK_AGREE ready true".
 * aliceCallsBob sets up the SDK as caller with bob raw or offline; aliceCallsSdkBob has a raw
 * alice call an SDK bob. Timeouts and repeated calls are driven by idleFor, which moves the
 * looper's clock forward instead of sleeping. Bob's side of a tunnel is built directly with
 * RtsEngineImpl or IRtcEngine from his join response.
 */
package com.netease.nimlib.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.rts.internal.ChannelListener;
import com.netease.nimlib.rts.internal.RtsEngineImpl;
import com.netease.nimlib.rts.internal.TunParams;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsAnswerRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsControlRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsHangUpRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsStartRequest;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsAckResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCloseResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsControlResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCreateResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsJoinResponse;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.constant.RTSTimeOutEvent;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSOptions;
import com.netease.nimlib.sdk.rts.model.RTSTunData;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.ImServer;

/**
 * Real-time sessions between the SDK and a raw client of the IM stand-in, with the data tunnel on
 * the tunnel stand-in: start, callee acks, accept, reject, hang-up, keep calling, control, timeouts,
 * online-client acks, tunnel data and channel state.
 */
@RunWith(RobolectricTestRunner.class)
public class RtsSessionTest {
    /**
     * Callbacks on SDK and tunnel threads add lines while await reads them on the test thread,
     * hence a copy-on-write list; matching is always by exact string.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * The manager is a singleton shared across tests; tearDown closes whatever session it still
     * holds.
     */
    private final RtsManager manager = RtsManager.getInstance();
    /**
     * Written on a callback thread and read on the test thread, hence volatile.
     */
    private volatile ChatInfo incoming;
    private int port;

    @Before
    public void setUp() throws IOException {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("alice", "secret");
        accounts.put("bob", "secret");
        port = ImServer.start(0, accounts);
        // No file server runs in these tests, so 0 is passed as its port.
        ImTestSupport.init(port, 0);
        // Registered before any login, so an incoming call from a raw alice is recorded as soon as
        // it arrives.
        manager.observeIncomingSession(new Observer<ChatInfo>() {
            @Override
            public void onEvent(ChatInfo info) {
                incoming = info;
                lines.add("incoming from " + info.getAccount());
            }
        }, true);
    }

    @After
    public void tearDown() {
        // A null callback ends any session a test left open without adding a line.
        manager.close(null);
        NIMClient.getService(AuthService.class).logout();
        ImServer.stop();
    }

    private void login(String account) throws InterruptedException {
        ImTestSupport.login(account, "secret");
        // This marker lets aliceCallsBob skip a second login in the same test, and is the only
        // line expected in the abort test.
        lines.add("logged in");
    }

    private void await(String line) throws InterruptedException {
        // Allows up to 10 s of wall-clock time; each 5 ms round runs the main looper so posted
        // callbacks can add their lines, and a failure prints every line seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!lines.contains(line)) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + line + "\" in " + lines);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static void idleFor(long seconds) {
        // Moves the looper's clock forward and runs what becomes due, so a 40 s timeout fires at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private <T> RTSCallback<T> callback(final String name) {
        return new RTSCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // A ChatInfo result prints as nothing, so a successful start is "start ok " with a
                // trailing space; a null result prints "ok null"; a Boolean prints as true or
                // false.
                lines.add(name + " ok " + (result instanceof ChatInfo ? "" : result));
            }

            @Override
            public void onFailed(int code) {
                lines.add(name + " failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                lines.add(name + " " + exception);
            }
        };
    }

    private <T> Observer<T> observer(final String name) {
        return new Observer<T>() {
            @Override
            public void onEvent(T event) {
                // The first matching branch decides the format; any other event is printed with
                // its toString.
                String line = name;
                if (event instanceof RTSCalleeAckEvent) {
                    line += " " + ((RTSCalleeAckEvent) event).getEvent() + " ready " + ((RTSCalleeAckEvent) event).isTunReady();
                } else if (event instanceof RTSOnlineAckEvent) {
                    line += " " + ((RTSOnlineAckEvent) event).getEvent() + " client " + ((RTSOnlineAckEvent) event).getClientType();
                } else if (event instanceof RTSControlEvent) {
                    line += " " + ((RTSControlEvent) event).getCommandInfo();
                } else if (event instanceof RTSCommonEvent) {
                    line += " " + ((RTSCommonEvent) event).getEvent() + " by " + ((RTSCommonEvent) event).getAccount();
                } else if (event instanceof RTSTunData) {
                    RTSTunData data = (RTSTunData) event;
                    // Only the first getLength bytes of the buffer are payload.
                    line += " " + new String(data.getData(), 0, data.getLength()) + " from " + data.getAccount();
                } else {
                    line += " " + event;
                }
                lines.add(line);
            }
        };
    }

    private final RTSChannelStateObserver stateObserver = new RTSChannelStateObserver() {
        @Override
        public void onConnectResult(RTSTunType tunType, long channelId, int code) {
            lines.add("connect " + tunType + " " + code);
        }

        @Override
        public void onRecordInfo(RTSTunType tunType, String recordInfo) {
            lines.add("record " + tunType + " " + recordInfo);
        }

        @Override
        public void onChannelEstablished(RTSTunType tunType) {
            lines.add("established " + tunType);
        }

        @Override
        public void onDisconnectServer(RTSTunType tunType) {
            lines.add("disconnected " + tunType);
        }

        // Network quality reports add no line, so they cannot crowd the list.
        @Override
        public void onNetworkStatusChange(RTSTunType tunType, int quality) {
        }

        @Override
        public void onError(RTSTunType tunType, int code) {
            lines.add("error " + tunType + " " + code);
        }
    };

    /** The SDK, logged in as alice, calls bob (a raw client when online) with a TCP tunnel. */
    private RtsJoinResponse aliceCallsBob(RawClient bob, RTSOptions options) throws Exception {
        if (!lines.contains("logged in")) {
            login("alice");
        }
        // Removes an earlier "start ok " so await waits for this call's start rather than matching
        // an old line.
        lines.remove("start ok ");
        manager.start("bob", Collections.singletonList(RTSTunType.TCP), options, this.<ChatInfo>callback("start"));
        await("start ok ");
        // Observers are registered after the start succeeds, before any answer from bob is sent.
        manager.observeCalleeAck(this.<RTSCalleeAckEvent>observer("callee ack"), true);
        manager.observeHangUpNotification(this.<RTSCommonEvent>observer("hang up"), true);
        manager.observeControlNotification(this.<RTSControlEvent>observer("control"), true);
        manager.observeTimeoutNotification(this.<RTSTimeOutEvent>observer("timeout"), true);
        manager.observeReceiveData(this.<RTSTunData>observer("data"), true);
        manager.observeChannelState(stateObserver, true);
        // With a null bob the callee is offline and nothing is read; otherwise bob's next response
        // is his join for this call.
        return bob == null ? null : (RtsJoinResponse) bob.nextResponse(10, 2);
    }

    /** The SDK, logged in as bob, gets a TCP session from alice, a raw client. */
    private RtsCreateResponse aliceCallsSdkBob(RawClient alice) throws Exception {
        login("bob");
        // The raw alice starts a TCP session with session id "s1"; the server's create reply gives
        // the channel.
        alice.send(new RtsStartRequest("bob", Collections.singletonList(RTSTunType.TCP), "s1"));
        RtsCreateResponse created = (RtsCreateResponse) alice.nextResponse(10, 1);
        await("incoming from alice");
        manager.observeTimeoutNotification(this.<RTSTimeOutEvent>observer("timeout"), true);
        manager.observeOnlineAck(this.<RTSOnlineAckEvent>observer("online ack"), true);
        return created;
    }

    @Test
    public void startCallsTheCalleeAndItsAgreeOpensTheTcpTunnel() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        RtsJoinResponse call = aliceCallsBob(bob, new RTSOptions().setRecordTCPTun(true));
        assertEquals("alice", call.info.account);
        assertEquals(Arrays.asList(RTSTunType.TCP), call.info.getTunTypes());
        // The uid in bob's join response is his own entry in the channel's account-to-uid map.
        assertEquals(call.info.uid, call.info.accountUidMap.get("bob").longValue());
        // One session at a time.
        assertNull(manager.start("bob", Collections.singletonList(RTSTunType.TCP), null, this.<ChatInfo>callback("second")));
        await("second failed -1");

        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        await("connect TCP 200");
        long aliceUid = call.info.accountUidMap.get("alice");
        // With TCP recording on, the record info is the channel id, a dash, alice's uid and
        // ".rts"; channel 5 and uid 9 would give "5-9.rts".
        await("record TCP " + call.info.channelId + "-" + aliceUid + ".rts");
        // Connecting alone does not establish the channel; that waits for bob's side of the
        // tunnel.
        assertFalse(lines.contains("established TCP"));
        // Bob's tunnel joins the channel: alice's tunnel reports the channel established.
        RtsEngineImpl bobTunnel = bobTunnel(call);
        await("established TCP");
        bobTunnel.stop();
        await("disconnected TCP");
        bobTunnel.release();
    }

    private RtsEngineImpl bobTunnel(RtsJoinResponse call) {
        RtsEngineImpl tunnel = new RtsEngineImpl(RuntimeEnvironment.getApplication(), new ChannelListener() {
            @Override public void onConnected() { }
            @Override public void onConnectError(int code) { }
            @Override public void onAuthResult(int code, String recordInfo) { lines.add("bob auth " + code); }
            @Override public void onUserJoin(long uid) { }
            @Override public void onUserLeave(long uid, int event) { lines.add("bob saw leave " + uid); }
            @Override public void onDisconnectServer() { }
            @Override public void onReceiveData(byte[] data, int length, long uid) {
                lines.add("bob got " + new String(data, 0, length) + " from " + uid);
            }
        }, null);
        TunParams params = new TunParams();
        // Bob's tunnel takes his uid as text, the channel id, the TCP tunnel address, and the
        // channel id's decimal text as token.
        params.uid = Long.toString(call.info.uid);
        params.channelId = call.info.channelId;
        params.address = call.info.getTunInfo(RTSTunType.TCP).address;
        params.token = Long.toString(call.info.channelId).getBytes();
        // start returns false if the tunnel cannot be started.
        assertTrue(tunnel.start(params));
        return tunnel;
    }

    @Test
    public void tunnelDataGoesBothWaysAndNeedsAnOpenTunnel() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        RtsJoinResponse call = aliceCallsBob(bob, null);
        // Sending is refused while no tunnel is open.
        assertFalse(manager.sendData(new RTSTunData("bob", RTSTunType.TCP, "alice", "early".getBytes(), 5)));
        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        RtsEngineImpl bobTunnel = bobTunnel(call);
        await("bob auth 200");
        await("established TCP");

        // A length of 5 sends only "hello" out of "hello bob", which is what bob must receive.
        assertTrue(manager.sendData(new RTSTunData("bob", RTSTunType.TCP, "alice", "hello bob".getBytes(), 5)));
        await("bob got hello from " + call.info.accountUidMap.get("alice"));
        // Bob sends all 8 bytes of "hi alice", which alice's data observer reports as coming from
        // bob.
        assertTrue(bobTunnel.send("hi alice".getBytes(), 8, 0));
        await("data hi alice from bob");
        bobTunnel.stop();
        bobTunnel.release();
    }

    @Test
    public void acceptAnswersTheCallerAndStartsTheTunnel() throws Exception {
        RawClient alice = RawClient.login(port, "alice", 7);
        RtsCreateResponse created = aliceCallsSdkBob(alice);
        assertEquals("s1", incoming.getSessionId());
        assertEquals(created.info.channelId, incoming.channelId);

        manager.accept(null, this.<Boolean>callback("accept"));
        await("accept ok true");
        // The raw alice receives bob's answer: agree, from bob.
        RtsAckResponse ack = (RtsAckResponse) alice.nextResponse(10, 4);
        assertTrue(ack.agree);
        assertEquals("bob", ack.account);
        // An accepted session no longer times out.
        idleFor(40);
        assertFalse(lines.contains("timeout INCOMING_TIMEOUT"));
    }

    @Test
    public void rejectAnswersTheCallerAndClosesTheSession() throws Exception {
        RawClient alice = RawClient.login(port, "alice", 7);
        aliceCallsSdkBob(alice);
        // Closing an unanswered incoming session rejects it: alice receives agree false and bob's
        // session is removed.
        manager.close(this.<Void>callback("reject"));
        assertFalse(((RtsAckResponse) alice.nextResponse(10, 4)).agree);
        await("reject ok null");
        assertNull(SessionManager.getInstance().get("bob"));
        // With no session left, a second close fails with -1.
        manager.close(this.<Void>callback("again"));
        await("again failed -1");
    }

    @Test
    public void hangUpTellsThePeerAndAPeerHangUpClosesTheSession() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        RtsJoinResponse call = aliceCallsBob(bob, null);
        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        manager.close(this.<Void>callback("hang up"));
        // Hanging up sends bob a close naming the channel and alice.
        RtsCloseResponse close = (RtsCloseResponse) bob.nextResponse(10, 7);
        assertEquals(call.info.channelId, close.channelId);
        assertEquals("alice", close.account);
        await("hang up ok null");

        // A second call in the same test reuses alice's login.
        call = aliceCallsBob(bob, null);
        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        // Bob hangs up himself; alice's observer reports a peer hang-up by bob and her session is
        // removed.
        bob.send(new RtsHangUpRequest(call.info.channelId));
        await("hang up PEER_HANG_UP by bob");
        assertNull(SessionManager.getInstance().get("alice"));
    }

    @Test
    public void closingBeforeTheStartIsAnsweredHangsUpTheChannelAndFreesTheSession() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        login("alice");
        manager.start("bob", Collections.singletonList(RTSTunType.TCP), null, this.<ChatInfo>callback("start"));
        // Closing right after start, before the server has answered it.
        manager.close(this.<Void>callback("close"));
        RtsJoinResponse call = (RtsJoinResponse) bob.nextResponse(10, 2);
        // Bob still receives the join, then a close for the same channel.
        assertEquals(call.info.channelId, ((RtsCloseResponse) bob.nextResponse(10, 7)).channelId);
        // The abort path calls neither callback.
        assertEquals(Arrays.asList("logged in"), lines);
        // A new call gets a different channel id, so the aborted session was freed.
        assertTrue(aliceCallsBob(bob, null).info.channelId != call.info.channelId);
    }

    @Test
    public void keepCallingReachesACalleeThatComesOnline() throws Exception {
        aliceCallsBob(null, null);
        // Bob is offline: the stand-in keeps him to call again, every 5 s.
        idleFor(5);
        RawClient bob = RawClient.login(port, "bob", 7);
        // The next notify is posted once the stand-in's answer (bob still offline) is in.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idleFor(1);
        }
        // Bob, now online, finally receives the join from alice.
        RtsJoinResponse call = (RtsJoinResponse) bob.nextResponse(10, 2);
        assertEquals("alice", call.info.account);
    }

    @Test
    public void controlCommandsGoBothWays() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        RtsJoinResponse call = aliceCallsBob(bob, null);
        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        manager.sendControlCommand("pen down", this.<Void>callback("control"));
        // The command reaches bob as its command info; only after that does the callback report
        // success.
        assertEquals("pen down", ((RtsControlResponse) bob.nextResponse(10, 9)).commandInfo);
        await("control ok null");
        // Bob's "undo" reaches alice's control observer.
        bob.send(new RtsControlRequest(call.info.channelId, "undo"));
        await("control undo");
    }

    @Test
    public void anUnansweredSessionTimesOutOnBothSides() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        RtsJoinResponse call = aliceCallsBob(bob, null);
        idleFor(40);
        await("timeout OUTGOING_TIMEOUT");
        // The caller hangs up at its timeout.
        assertEquals(call.info.channelId, ((RtsCloseResponse) bob.nextResponse(10, 7)).channelId);
        assertNull(SessionManager.getInstance().get("alice"));
    }

    @Test
    public void anIncomingSessionTimesOutUnanswered() throws Exception {
        RawClient alice = RawClient.login(port, "alice", 7);
        aliceCallsSdkBob(alice);
        idleFor(40);
        await("timeout INCOMING_TIMEOUT");
        assertNull(SessionManager.getInstance().get("bob"));
    }

    @Test
    public void theCalleeAnsweringOnAnotherClientClosesTheSession() throws Exception {
        // The third RawClient.login argument is what the online ack later reports as the client
        // type: 16 for this second bob, 7 elsewhere.
        RawClient otherBob = RawClient.login(port, "bob", 16);
        RawClient alice = RawClient.login(port, "alice", 7);
        RtsCreateResponse created = aliceCallsSdkBob(alice);
        otherBob.send(new RtsAnswerRequest(created.info.channelId, true));
        // Another of bob's clients answering makes the SDK report an online ack with that client's
        // type and remove its own session.
        await("online ack CALLEE_ONLINE_CLIENT_ACK_AGREE client 16");
        assertNull(SessionManager.getInstance().get("bob"));
    }

    @Test
    public void muteAndSpeakerSetBeforeTheAudioCallApplyOnceItIsEstablished() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 7);
        login("alice");
        // An AUDIO session instead of TCP, so the observers are registered here rather than
        // through aliceCallsBob.
        manager.start("bob", Collections.singletonList(RTSTunType.AUDIO), null, this.<ChatInfo>callback("start"));
        await("start ok ");
        manager.observeCalleeAck(this.<RTSCalleeAckEvent>observer("callee ack"), true);
        manager.observeChannelState(stateObserver, true);
        RtsJoinResponse call = (RtsJoinResponse) bob.nextResponse(10, 2);
        // Mute and speaker are set before bob even answers.
        manager.muteLocalAudio(true);
        manager.setSpeaker(true);
        bob.send(new RtsAnswerRequest(call.info.channelId, true));
        await("callee ack CALLEE_ACK_AGREE ready true");
        await("connect AUDIO 200");
        IRtcEngine aliceAudio = SessionManager.getInstance().get("alice").rtcEngine;
        // After connecting but before establishment the speaker is still off, so the earlier
        // setting is being held.
        assertFalse(aliceAudio.speakerEnabled());

        // Bob's audio engine joins the channel: the call is established and the states apply.
        IRtcEngine bobAudio = IRtcEngine.create(RuntimeEnvironment.getApplication(), (IRtcEventHandler) Proxy.newProxyInstance(
                IRtcEventHandler.class.getClassLoader(), new Class<?>[]{IRtcEventHandler.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // A handler that does nothing: int methods return 0, everything else null.
                        return method.getReturnType() == int.class ? 0 : null;
                    }
                }), RuntimeEnvironment.getApplication().getCacheDir().getPath());
        RtcConfig config = new RtcConfig();
        config.rtc_type = 1;
        // Bob joins with the channel, his uid, the channel id's text as token, and the turn and
        // proxy from his join response.
        config.channel = call.info.channelId;
        config.user_id = call.info.uid;
        config.user_type = 2;
        config.peer_user_type = 2;
        config.encrypt_token = Long.toString(call.info.channelId).getBytes();
        config.turn = call.info.getTunInfo(RTSTunType.AUDIO).turn;
        config.proxy = call.info.getTunInfo(RTSTunType.AUDIO).proxy;
        assertTrue(bobAudio.joinChannel(config));
        await("established AUDIO");
        // Once the channel is established, both held settings apply to alice's engine.
        assertTrue(aliceAudio.localAudioStreamMuted());
        assertTrue(aliceAudio.speakerEnabled());
        // After establishment, a mute change applies right away.
        manager.muteLocalAudio(false);
        assertFalse(aliceAudio.localAudioStreamMuted());
        bobAudio.leaveChannel();
        bobAudio.dispose();
    }
}
