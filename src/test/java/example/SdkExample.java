package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.netease.nim.hotfix.core.HotfixService;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.ImServer;
import stubs.PatchServer;

/**
 * The SDK as an app uses it, against the stand-ins, printing what each step returns. It asserts
 * nothing and its name is not a test's, so mvn test leaves it out: mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkExample.App.class)
public class SdkExample implements RequestCallback<Object>, PatchCallback {
    /** Where the servers are; here the stand-ins, started before the app on free ports. */
    static String imServer;
    static String patchServer;

    @BeforeClass
    public static void startStandIns() throws IOException {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("alice", "secret");
        accounts.put("bob", "secret");
        imServer = "127.0.0.1:" + ImServer.start(0, accounts);
        File patches = Files.createTempDirectory("patches").toFile();
        new File(patches, "example").mkdirs();
        patchServer = PatchServer.start(0, patches).baseUrl();
    }

    /** The app's Application: Tinker's, which loads the installed patch, then starts AppLike. */
    public static class App extends TinkerApplication {
        public App() {
            super(ShareConstants.TINKER_ENABLE_ALL, "example.SdkExample$AppLike");
        }
    }

    /** The app's own start, in each of its processes: both SDKs pointed at the servers. */
    public static class AppLike extends DefaultApplicationLike {
        public AppLike(Application app, int flags, boolean verify, long startElapsed, long startMillis, Intent loadResult) {
            super(app, flags, verify, startElapsed, startMillis, loadResult);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            SDKOptions options = new SDKOptions();
            options.serverAddresses = new ServerAddresses();
            options.serverAddresses.defaultLink = imServer;
            NIMClient.init(getApplication(), null, options);
            com.netease.nim.hotfix.sdk.SDKOptions hotfixOptions = new com.netease.nim.hotfix.sdk.SDKOptions();
            hotfixOptions.hotfixServerAddress = patchServer;
            TinkerManager.getInstance().installTinker(this, hotfixOptions);
        }
    }

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        System.out.println("1. init: IM server " + imServer + ", patch server " + patchServer);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statuses::add, true);
        login("alice", "secret");
        NIMClient.getService(AuthService.class).logout();
        login("alice", "wrong");
        login("alice", "secret");

        MsgService msgService = NIMClient.getService(MsgService.class);
        IMMessage message = MessageBuilder.createTextMessage("bob", SessionTypeEnum.P2P, "hello bob");
        System.out.println("3. send \"hello bob\" to bob: " + call(msgService.sendMessage(message, false))
                + ", status " + message.getStatus());

        IMMessage anchor = MessageBuilder.createEmptyMessage("bob", SessionTypeEnum.P2P, System.currentTimeMillis());
        for (Object pulled : (List<?>) call(msgService.pullMessageHistory(anchor, 10, false))) {
            IMMessage msg = (IMMessage) pulled;
            System.out.println("4. server history with bob: \"" + msg.getContent() + "\" from " + msg.getFromAccount());
        }

        boolean checking = TinkerManager.getInstance().checkUpdate(new AppInfo("example", "1.0"), this);
        // Robolectric runs no service by itself: run the one checkUpdate started, as Android would.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(HotfixService.class, started).create().startCommand(0, 1);
        System.out.println("5. check for a patch: " + checking + ", " + next(results));
    }

    /** Logs in and prints the callback's value or code and the online status it leads to. */
    private void login(String account, String token) throws InterruptedException {
        Object result = call(NIMClient.getService(AuthService.class).login(new LoginInfo(account, token)));
        while (next(statuses) != StatusCode.LOGINING) {
            // statuses from before this login
        }
        System.out.println("2. login " + account + "/" + token + ": "
                + (result instanceof LoginInfo ? "onSuccess " + ((LoginInfo) result).getAccount() : result)
                + ", status " + next(statuses));
    }

    /** Waits for the call's callback: its value, "onFailed <code>" or the exception. */
    @SuppressWarnings("unchecked")
    private Object call(InvocationFuture<?> future) throws InterruptedException {
        ((InvocationFuture<Object>) future).setCallback(this);
        return next(results);
    }

    @Override
    public void onSuccess(Object value) {
        results.add(value == null ? "onSuccess" : value);
    }

    @Override
    public void onFailed(int code) {
        results.add("onFailed " + code);
    }

    @Override
    public void onException(Throwable exception) {
        results.add(exception);
    }

    @Override
    public void onSuccess() {
        results.add("onSuccess");
    }

    @Override
    public void onFailed(int code, String reason) {
        results.add("onFailed " + code + " (" + reason + ")");
    }

    /** The next value, running the main looper meanwhile as Android would; null after 10 s. */
    private static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object value;
        while ((value = queue.poll(10, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
