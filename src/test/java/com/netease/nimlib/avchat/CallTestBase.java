/*
 * Prepares every call test: a server started with the accounts and tokens, granted permissions,
 * storage stats, and alice logged in with all observers registered. Every observer and callback
 * turns what it hears into a text line in lines. await polls those lines by prefix while running
 * the main looper, which is how tests wait on asynchronous events. Peers that need media get their
 * own engines through peerMedia. tearDownCall then unregisters the observers, disposes the
 * engines, closes alice's session, logs out and stops the server, in that order, since the manager
 * singleton outlives each test.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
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
 * alice uses the SDK against the IM stand-in; her peers are raw socket clients speaking the frame
 * format, with a media engine of their own when the call needs media. Every event alice's app sees
 * becomes a line.
 */
public abstract class CallTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Observers and callbacks write to this while await and has read it, hence a copy-on-write
     * list.
     */
    protected final List<String> lines = new CopyOnWriteArrayList<>();
    protected AVChatManager manager;
    /**
     * Every engine peerMedia made, so tearDownCall can leave and dispose of each one.
     */
    protected final List<IRtcEngine> peerEngines = new CopyOnWriteArrayList<>();
    protected int port;
    /**
     * The accounts the server accepts, each with the token its login uses.
     */
    protected final Map<String, String> tokens = new HashMap<>();
    /** The phone the manager listens to: the first test's, as the manager is set up once per JVM. */
    protected static TelephonyManager phone;

    /**
     * Each observer below records one line in a fixed format that tests await by prefix, such as
     * "incoming bob AUDIO" for an audio call from bob.
     */
    private final Observer<AVChatData> incoming = new Observer<AVChatData>() {
        @Override
        public void onEvent(AVChatData data) {
            lines.add("incoming " + data.getAccount() + " " + data.getChatType());
        }
    };
    private final Observer<AVChatCalleeAckEvent> calleeAck = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent event) {
            // establish awaits this as "ack CALLEE_ACK_AGREE ready true".
            lines.add("ack " + event.getEvent() + " ready " + event.isDeviceReady());
        }
    };
    private final Observer<AVChatCommonEvent> hangUp = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent event) {
            lines.add("hang up " + event.getAccount());
        }
    };
    private final Observer<AVChatControlEvent> control = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent event) {
            lines.add("control " + event.getControlCommand());
        }
    };
    private final Observer<AVChatOnlineAckEvent> onlineAck = new Observer<AVChatOnlineAckEvent>() {
        @Override
        public void onEvent(AVChatOnlineAckEvent event) {
            lines.add("online ack " + event.getEvent() + " " + event.getClientType());
        }
    };
    private final Observer<AVChatTimeOutEvent> timeout = new Observer<AVChatTimeOutEvent>() {
        @Override
        public void onEvent(AVChatTimeOutEvent event) {
            lines.add("timeout " + event);
        }
    };
    /**
     * Records every AVChatStateObserver method as a "state " line, such as "state
     * onCallEstablished".
     */
    protected final AVChatStateObserver state = (AVChatStateObserver) Proxy.newProxyInstance(
            AVChatStateObserver.class.getClassLoader(), new Class<?>[]{AVChatStateObserver.class}, recorder("state "));

    @Before
    public void setUpCall() throws Exception {
        for (String account : Arrays.asList("alice", "bob", "carol")) {
            tokens.put(account, "secret");
        }
        // The server starts first because its returned port feeds the SDK init and every raw
        // client and peer engine.
        port = ImServer.start(0, tokens);
        // RECORD_AUDIO and storage are granted but CAMERA is not, which the permission test relies
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is given nonzero block counts, so queries of its space find room to
        // write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ImTestSupport.init(port, 0);
        // Only the first test's phone is kept, matching the manager's once-per-JVM setup.
        if (phone == null) {
            phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        }
        manager = AVChatManager.getInstance();
        ImTestSupport.login("alice", "secret");
        observe(true);
    }

    @After
    public void tearDownCall() {
        // Observers are removed first so nothing from teardown lands in lines.
        observe(false);
        // The phone is put back to idle so a call state set by one test does not reach the next.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        for (IRtcEngine engine : peerEngines) {
            engine.leaveChannel();
            engine.dispose();
        }
        // The singleton's session is closed here because the manager outlives each test.
        AVChatManagerImpl.SingletonHolder.INSTANCE.closeSession();
        NIMClient.getService(AuthService.class).logout();
        ImServer.stop();
    }

    private void observe(boolean register) {
        manager.observeIncomingCall(incoming, register);
        manager.observeCalleeAckNotification(calleeAck, register);
        manager.observeHangUpNotification(hangUp, register);
        manager.observeControlNotification(control, register);
        manager.observeOnlineAckNotification(onlineAck, register);
        manager.observeTimeoutNotification(timeout, register);
        manager.observeAVChatState(state, register);
    }

    /** A handler that adds "prefix method args..." for each call; int methods return 0. */
    protected InvocationHandler recorder(final String prefix) {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Object methods are answered without recording anything. equals and hashCode work
                // by identity, so the same proxy matches itself when unregistered, and toString
                // returns the prefix.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? (Object) (proxy == args[0])
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : prefix;
                }
                StringBuilder line = new StringBuilder(prefix).append(method.getName());
                // A method with no arguments gets null args. Array arguments print element by
                // element, which is why the record test awaits "state onLocalRecordEnd [".
                for (Object arg : args == null ? new Object[0] : args) {
                    line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
                }
                lines.add(line.toString());
                // A null returned for an int method would throw when unboxed, so those methods get
                // 0.
                return method.getReturnType() == int.class ? 0 : null;
            }
        };
    }

    /** A callback that adds "tag ok", "tag failed code" or "tag exception". */
    protected <T> AVChatCallback<T> callback(final String tag) {
        return new AVChatCallback<T>() {
            @Override
            public void onSuccess(T result) {
                lines.add(tag + " ok");
            }

            @Override
            public void onFailed(int code) {
                lines.add(tag + " failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                lines.add(tag + " exception");
            }
        };
    }

    /** Runs the main looper until a line starting with the text has come. */
    protected void await(String line) throws InterruptedException {
        // Gives up after ten seconds and fails with every line seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!has(line)) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + line + "\" in " + lines);
            }
            // Each pass runs what is queued on the main looper, then sleeps briefly so socket and
            // engine threads can add lines.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    protected boolean has(String line) {
        for (String l : lines) {
            // Matching by prefix lets a test ignore the rest of a line, so "state onLocalRecordEnd
            // [" passes whatever file list follows.
            if (l.startsWith(line)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected void idleFor(long ms) {
        // For cases where the manager acts on a delay rather than on a new event, as in the room
        // uid-mapping test.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    protected AVChatManagerImpl impl() {
        // The implementation behind manager, read directly for session, engine and pending-uid
        // state.
        return AVChatManagerImpl.SingletonHolder.INSTANCE;
    }

    /** Joins the peer's media to the channel of a call or room, as its own SDK would. */
    protected IRtcEngine peerMedia(long chatId, long uid, boolean multi) {
        // The engine's events are recorded as "peer " lines, and each uid gets its own files
        // directory.
        IRtcEngine engine = IRtcEngine.create(app, (IRtcEventHandler) Proxy.newProxyInstance(IRtcEventHandler.class.getClassLoader(),
                new Class<?>[]{IRtcEventHandler.class}, recorder("peer ")), new File(app.getFilesDir(), "peer" + uid).getPath());
        peerEngines.add(engine);
        RtcParameters parameters = new RtcParameters();
        // multi chooses between call and room mode, matching how alice joined.
        parameters.setBoolean("key_session_multi_mode", multi);
        parameters.setInteger("key_session_multi_mode_user_role", 0);
        engine.setParameters(parameters);
        RtcConfig config = new RtcConfig();
        config.rtc_type = 2;
        config.user_id = uid;
        config.channel = chatId;
        config.user_type = 2;
        config.peer_user_type = 2;
        // The token is the chat id's decimal text; for example, chat id 42 gives the bytes of
        // "42".
        config.encrypt_token = Long.toString(chatId).getBytes();
        // The only relay listed is the local server's port.
        config.turn = Collections.singletonList(Collections.singletonList("127.0.0.1:" + port));
        // A failed join fails the test here rather than showing up later as a missing event.
        assertTrue(engine.joinChannel(config));
        return engine;
    }
}
