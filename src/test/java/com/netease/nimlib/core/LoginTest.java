/*
 * Logs alice in and out of a local ImServer that accepts only the token "secret", and checks the
 * events the SDK reports on the way. Online statuses, other-client lists and login callback
 * outcomes each go into their own queue, and every test reads them back in order through
 * ImTestSupport.next. setUp starts the server, initialises the SDK against its port and registers
 * both observers before any login, so the first LOGINING is never missed. tearDown unregisters the
 * observers, logs out and stops the server, so each test starts with no session. Some tests
 * restart the server or cut the shadowed network to drive reconnects.
 */
package com.netease.nimlib.core;

import static com.netease.nimlib.ImTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.request.common.SyncAckRequest;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.session.task.RequestTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.ImServer;

/**
 * Login by call, refused login, logout, other clients, link drops, the network coming back and a
 * request of the UI side, against the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Online status codes in the order statusObserver received them.
     */
    private final BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
    /**
     * Each element is one whole list of alice's other clients, as the observer delivered it.
     */
    private final BlockingQueue<Object> others = new LinkedBlockingQueue<>();
    /**
     * Mixed outcomes: the account string on login success, an Integer code on failure, a Throwable
     * on exception. The UI-side request test also puts its response code here, so callers must
     * read the entries in arrival order.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            statuses.add(status);
        }
    };
    private final Observer<List<OnlineClient>> otherObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> clients) {
            others.add(clients);
        }
    };
    private final RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {
        @Override
        public void onSuccess(LoginInfo info) {
            results.add(info.getAccount());
        }

        @Override
        public void onFailed(int code) {
            results.add(code);
        }

        @Override
        public void onException(Throwable exception) {
            results.add(exception);
        }
    };
    /**
     * Reassigned whenever a test restarts the server, because each start returns its own port.
     */
    private int port;

    @Before
    public void setUp() throws IOException {
        // The map holds account to token, so a login as alice succeeds with "secret" and fails
        // with any other token.
        port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        ImTestSupport.init(port, 0);
        // Registering with true before any login is what lets each test read LOGINING as the first
        // status.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherObserver, true);
    }

    @After
    public void tearDown() {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherObserver, false);
        // Logging out here keeps a session from leaking into the next test; the server is stopped
        // only after that.
        NIMClient.getService(AuthService.class).logout();
        ImServer.stop();
    }

    /**
     * The account is always alice; the outcome reaches the results queue through the shared
     * callback.
     */
    private void login(String token) {
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", token)).setCallback(callback);
    }

    /** The next notice of alice's other clients: its op and how many clients it names. */
    private static String otherClients(RawClient raw) throws Exception {
        // The body is read as a byte op followed by an int count, so the returned string looks
        // like "op 1, 1 client".
        ProtoReader body = raw.next(1, 3).body;
        return "op " + body.readByte() + ", " + body.readInt() + " client";
    }

    @Test
    public void loginByCallReachesLoginedAndLogoutEndsTheLink() throws Exception {
        login("secret");
        // The callback and the status observer fill separate queues, so the test does not check
        // their order against each other.
        assertEquals("alice", next(results));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));

        // A second, raw connection as alice with client type 7; the SDK session is already logged
        // in, so the raw client is told about it.
        RawClient raw = RawClient.login(port, "alice", 7);
        assertEquals("op 1, 1 client", otherClients(raw));
        NIMClient.getService(AuthService.class).logout();
        assertEquals(StatusCode.UNLOGIN, next(statuses));
        // Logging out also clears the login info the SDK kept.
        assertNull(NimClient.getLoginInfo());
        // The SDK's link is closed: the stand-in tells alice's other client that it left.
        assertEquals("op 3, 1 client", otherClients(raw));
        raw.close();
    }

    @Test
    public void wrongTokenGivesPwdErrorAndDropsTheCredentials() throws Exception {
        login("wrong");
        // The failure code reaches the callback, and the status then moves from LOGINING to
        // PWD_ERROR.
        assertEquals(302, next(results));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.PWD_ERROR, next(statuses));
        assertNull(NimClient.getLoginInfo());
    }

    @Test
    public void anotherClientOfTheAccountComesAndGoesInObserveOtherClients() throws Exception {
        login("secret");
        assertEquals("alice", next(results));
        // Right after login the other-clients observer reports an empty list.
        assertEquals(0, ((List<?>) next(others)).size());

        RawClient raw = RawClient.login(port, "alice", 7);
        List<?> clients = (List<?>) next(others);
        assertEquals(1, clients.size());
        // The UI side's copies equal and hash as the core side's clients.
        assertEquals(new HashSet<Object>(OtherClients.clients), new HashSet<Object>(clients));
        // These values come from what the raw client sent when it logged in as client type 7.
        assertEquals("raw-os", ((OnlineClient) clients.get(0)).getOs());
        assertEquals(7, ((OnlineClient) clients.get(0)).getClientType());

        raw.close();
        // Closing the raw link brings a fresh, empty list.
        assertEquals(0, ((List<?>) next(others)).size());
    }

    @Test
    public void aDroppedLinkGivesUnloginWithANetworkAndNetBrokenWithout() throws Exception {
        login("secret");
        assertEquals("alice", next(results));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        // The network is still present, so losing the server yields UNLOGIN rather than
        // NET_BROKEN.
        ImServer.stop();
        assertEquals(StatusCode.UNLOGIN, next(statuses));

        port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        // The restarted server listens on a new port, so the SDK's link address is repointed to it
        // before the next login.
        NimClient.getConfig().serverAddresses.defaultLink = "127.0.0.1:" + port;
        login("secret");
        assertEquals("alice", next(results));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        Context context = ConnectionCore.getInstance().loginSession.context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network in the shadowed ConnectivityManager, the same drop is expected to
        // give NET_BROKEN; the finally block puts the network back even if the assertion fails.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            ImServer.stop();
            assertEquals(StatusCode.NET_BROKEN, next(statuses));
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void theNetworkComingBackLogsInAgainWithTheKeptInfo() throws Exception {
        login("secret");
        assertEquals("alice", next(results));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        Context context = ConnectionCore.getInstance().loginSession.context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Broadcasting the change and idling the main looper delivers it to receivers that run on
        // the main thread, before the server goes away.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ImServer.stop();
        assertEquals(StatusCode.NET_BROKEN, next(statuses));

        port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        NimClient.getConfig().serverAddresses.defaultLink = "127.0.0.1:" + port;
        // The network is restored and announced with no login call, so any LOGINING and LOGINED
        // seen here come from the login info the SDK kept.
        shadowOf(manager).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
    }

    @Test
    public void aLoginByCallWithNothingListeningFailsWith415() throws Exception {
        // The server is stopped first, so the login finds nothing to connect to.
        ImServer.stop();
        login("secret");
        assertEquals(415, next(results));
        assertNull(NimClient.getLoginInfo());
    }

    @Test
    public void aRequestOfTheUiSideGetsTheReplyToItsSerialId() throws Exception {
        // Handles service 1, command 9 by replying with code 201 on the request's own header, so
        // the reply carries the request's serial id.
        ImServer.register(1, 9, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                from.reply(header, 201, null);
            }
        });
        login("secret");
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        SyncAckRequest request = new SyncAckRequest();
        // A SyncAckRequest is reused with its ids set to 1 and 9 so that it reaches the handler
        // above.
        request.serviceId = 1;
        request.commandId = 9;
        SessionManager.getInstance().send(new RequestTask(request, RequestPriority.NORMAL) {
            @Override
            public void onResponse(ResponseData response) {
                // The response code goes into the same queue as the login outcome.
                results.add(response.getResponseCode());
            }
        });
        // The login callback's account is queued first, so it has to be taken before the reply
        // code.
        assertEquals("alice", next(results));
        assertEquals(201, next(results));
    }
}
