/*
 * Robolectric tests of what happens around a Tinker patch result. One covers the next start after
 * a process died without sending its apply report; the others cover a successful patch with the
 * app in the background and in the foreground. Reports are read from server.reports(), a list of
 * maps whose step, code, desc and patchVer fields are asserted below. Reporting is asynchronous,
 * so the tests poll with await or advance the main looper.
 */
package com.netease.nim.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class AfterPatchTest extends HotfixTestBase {

    @Test
    public void nextStartReportsTheApplyResultTheLastProcessLeft() throws Exception {
        // The await conditions count this file's absence, together with the report count, as proof
        // that a pending report has been handled.
        File storedAppInfo = new File(app.getFilesDir(), "patch/appinfo.data");
        // the patch process failed its signature check and the app died before reporting it
        install(loadResult(null));
        // Stores app and patch version info before the reporter records the failure, so the next
        // start has a pending apply to report.
        leaveCheckData();
        Tinker.with(app).getPatchReporter().onPatchPackageCheckFail(tmp.newFile(), ShareConstants.ERROR_PACKAGE_CHECK_SIGNATURE_FAIL);
        // Only after the simulated restart does install find the leftover failure and send it,
        // with code -210 and the reporter method's name as desc.
        newProcess();
        install(loadResult(null));
        await(() -> server.reports().size() == 1 && !storedAppInfo.exists());
        assertApplyReport(server.reports().get(0), "-210", "onPatchPackageCheckFail");

        // the patch was applied and the app died before reporting it: it now starts patched
        leaveCheckData();
        newProcess();
        install(loadResult("0123456789abcdef0123456789abcdef"));
        await(() -> server.reports().size() == 2 && !storedAppInfo.exists());
        // The success desc varies, so it is compared with itself and only its cost= prefix is
        // checked below.
        assertApplyReport(server.reports().get(1), "0", server.reports().get(1).get("desc"));
        assertTrue(server.reports().get(1).get("desc").startsWith("cost="));
    }

    @Test
    public void patchedAppInBackgroundRestartsAtOnce() throws Exception {
        install(loadResult(null));
        runResultService(success());

        // No activity is started, so the app counts as in the background, and two seconds of
        // looper time are enough to see the process killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void patchedAppInForegroundRestartsOnScreenOff() throws Exception {
        install(loadResult(null));
        // A resumed activity puts the app in the foreground, where the restart waits for the
        // screen to turn off.
        Robolectric.buildActivity(Activity.class).setup();
        runResultService(success());

        // Five seconds pass without a kill, which shows the foreground restart does not depend on
        // time; the screen-off broadcast then brings it within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void leaveCheckData() {
        PatchInfo patchInfo = new PatchInfo();
        patchInfo.appVer = "1.0";
        patchInfo.patchVer = "2";
        LocalDataStore.saveAppInfo(new AppInfo(APP_KEY, "1.0"));
        LocalDataStore.savePatchInfo(patchInfo);
    }

    /**
     * A successful result carries a raw patch file path, so a real file is created in the
     * temporary folder.
     */
    private PatchResult success() throws Exception {
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = tmp.newFile().getPath();
        return result;
    }

    /**
     * Every report here is step 1 and carries patchVer 2, the version that leaveCheckData stores.
     */
    private static void assertApplyReport(Map<String, String> report, String code, String desc) {
        assertEquals("1", report.get("step"));
        assertEquals(code, report.get("code"));
        assertEquals(desc, report.get("desc"));
        assertEquals("2", report.get("patchVer"));
    }
}
