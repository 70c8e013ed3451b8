/*
 * Base class for the hotfix tests. Before each test, newProcess resets the static state of the SDK
 * and Tinker by reflection. A PatchServer then starts on a free port, serving files from a
 * temporary patches folder, and the shared SDKOptions point at it. Subclasses call install with a
 * load-result Intent, then use nextStarted, runStartedHotfixService and runResultService to run
 * the services the SDK asked the system to start. await drives the main looper while OkHttp
 * threads deliver answers. Answer and Result gather callback outcomes in volatile fields that
 * await's conditions poll.
 */
package com.netease.nim.hotfix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nim.hotfix.core.HotfixSdk;
import com.netease.nim.hotfix.core.HotfixService;
import com.netease.nim.hotfix.core.TinkerPatchManager;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.core.tinker.NIMTinkerResultService;
import com.netease.nim.hotfix.http.callback.ProgressCallback;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.net.callback.DownloadListener;
import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.PatchInfoCallback;
import com.netease.nim.hotfix.sdk.SDKOptions;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubs.PatchServer;

/**
 * Each test is a fresh app process with the SDK pointed at a stand-in patch server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HotfixTestBase {
    /**
     * Names the app folder under patches and is checked in every report.
     */
    static final String APP_KEY = "key";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File patches;
    PatchServer server;
    /**
     * Tests change its fields before install, and NewestPatchInfoTest changes hotfixServerAddress
     * even after install and expects later queries to use the new address.
     */
    SDKOptions options = new SDKOptions();

    @Before
    public void startProcess() throws Exception {
        // Runs before the Application is read, so no singleton from the previous test survives
        // into this one.
        newProcess();
        app = RuntimeEnvironment.getApplication();
        patches = tmp.newFolder("patches");
        // Port 0 lets the server take a free port; baseUrl and port() report the one chosen.
        server = PatchServer.start(0, patches);
        options.hotfixServerAddress = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Robolectric gives each test a new Application but keeps the static fields of the SDK and of
     * Tinker, which on a device last as long as the process: clear them as a new process would.
     */
    static void newProcess() throws Exception {
        // Every instance field of the TinkerPatchManager singleton is reset: boolean fields to
        // false, all others to null.
        for (Field field : TinkerPatchManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(TinkerPatchManager.getInstance(), field.getType() == boolean.class ? (Object) false : null);
            }
        }
        clear(HotfixSdk.class, "instance", null);
        clear(LocalDataStore.class, "deviceId", null);
        clear(Class.forName("com.netease.nim.hotfix.core.monitor.ForegroundTracker"), "instance", null);
        clear(Tinker.class, "sInstance", null);
        clear(Tinker.class, "sInstalled", false);
        clear(UpgradePatchRetry.class, "sInstance", null);
    }

    /**
     * Sets a static field to the value regardless of its access modifier. A wrong name makes
     * getDeclaredField throw, which fails the setup.
     */
    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * What TinkerLoader hands the app on start: no patch loaded, or the patch of md5 loaded.
     */
    static Intent loadResult(String loadedMd5) {
        // No patch is expressed by the return code ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST. A loaded
        // patch puts the md5 in both the old and new version extras, and TinkerManagerTest shows
        // isInstalledPatch comparing against it.
        Intent intent = new Intent();
        if (loadedMd5 == null) {
            ShareIntentUtil.setIntentReturnCode(intent, ShareConstants.ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST);
        } else {
            ShareIntentUtil.setIntentReturnCode(intent, ShareConstants.ERROR_LOAD_OK);
            intent.putExtra(ShareIntentUtil.INTENT_PATCH_OLD_VERSION, loadedMd5);
            intent.putExtra(ShareIntentUtil.INTENT_PATCH_NEW_VERSION, loadedMd5);
        }
        return intent;
    }

    void install(Intent loadResult) {
        // Wraps the test Application with every Tinker feature enabled and the given load result,
        // then installs it with the shared options.
        TinkerManager.getInstance().installTinker(new DefaultApplicationLike(app, ShareConstants.TINKER_ENABLE_ALL, false,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), loadResult), options);
    }

    /**
     * Puts a patch file on the stand-in server.
     */
    File addPatch(String appVer, int patchVer, byte[] content) throws IOException {
        // Example: addPatch("1.0", 2, c) writes patches/key/1.0/2.apk, which CheckUpdateTest
        // downloads from /files/key/1.0/2.apk.
        File dir = new File(patches, APP_KEY + File.separator + appVer);
        dir.mkdirs();
        File file = new File(dir, patchVer + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * The next intent that started (or bound) the service, or null.
     */
    Intent nextStarted(Class<?> service) {
        // Consumes started-service intents in order and discards those of other services. A later
        // call therefore sees only intents started after the ones already taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the HotfixService that checkUpdate started, as the system would.
     */
    void runStartedHotfixService() {
        // Takes the HotfixService intent that checkUpdate queued and runs create and
        // onStartCommand with flags 0 and start id 1 on this thread.
        Robolectric.buildService(HotfixService.class, nextStarted(HotfixService.class)).create().startCommand(0, 1);
    }

    /**
     * Hands the result service the result as Tinker's patch service does.
     */
    void runResultService(PatchResult result) {
        // runResultService only queues an intent for the result service. The intent is then taken
        // back and handled synchronously, as the IntentService would handle it.
        AbstractResultService.runResultService(app, result, NIMTinkerResultService.class.getName());
        Robolectric.buildIntentService(NIMTinkerResultService.class, nextStarted(NIMTinkerResultService.class)).create().handleIntent();
    }

    /**
     * Runs the main looper until done holds (answers come from OkHttp threads).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s with "timed out". Each round first runs the main looper's pending
        // tasks, so callbacks posted there can set the condition, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * What a request of the SDK's HTTP clients answers: the result, or the error.
     */
    static final class Answer implements ProgressCallback, DownloadListener {
        volatile Object result;

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onSuccess(Object result) {
            this.result = result;
        }

        @Override
        public void onError(ApiException e) {
            result = e;
        }

        @Override
        public void onFailure(ErrorResult error) {
            result = error;
        }
    }

    /**
     * Collects both PatchCallback and PatchInfoCallback outcomes. done is the volatile flag that
     * await polls; code and reason are set only by onFailed, and info only by the PatchInfo
     * overload.
     */
    static final class Result implements PatchCallback, PatchInfoCallback {
        volatile boolean done;
        boolean success;
        int code;
        String reason;
        PatchInfo info;

        @Override
        public void onSuccess() {
            success = done = true;
        }

        @Override
        public void onSuccess(PatchInfo patchInfo) {
            info = patchInfo;
            success = done = true;
        }

        @Override
        public void onFailed(int code, String reason) {
            this.code = code;
            this.reason = reason;
            done = true;
        }
    }
}
