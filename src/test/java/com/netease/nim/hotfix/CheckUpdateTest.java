/*
 * Runs TinkerManager.checkUpdate against the PatchServer set up by HotfixTestBase. Each test
 * installs Tinker with a load result, starts a check, runs the HotfixService the check started,
 * then drives the main looper until the Result callback and the server's reports reach the
 * expected state. A report carries a step ("0" once the download ends, "1" once the outcome is
 * known) and a code, and assertReport checks both along with the app key and versions. The last
 * test calls the two SDK HTTP clients directly to show how a download treats an existing file and
 * an error status.
 */
package com.netease.nim.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.HttpClient;
import com.netease.nim.hotfix.net.param.RequestParams;
import com.netease.nim.hotfix.net.request.RequestFactory;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

public class CheckUpdateTest extends HotfixTestBase {
    /**
     * Version "1.0" matches the folder addPatch writes to, so the server finds patches added for
     * "1.0".
     */
    private final AppInfo appInfo = new AppInfo(APP_KEY, "1.0");
    private final Result result = new Result();

    @Test
    public void noNewPatchFailsWith200() throws Exception {
        // Only the app key folder exists, with no "1.0" folder under it, so the server knows the
        // app but has no patch for it. The check then ends in onFailed with 200 and sends no
        // report.
        new File(patches, APP_KEY).mkdirs();
        install(loadResult(null));

        assertTrue(TinkerManager.getInstance().checkUpdate(appInfo, result));
        runStartedHotfixService();
        await(() -> result.done);

        assertEquals(200, result.code);
        assertEquals("without any newly patch", result.reason);
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void resumedDownloadWithOtherBytesFailsTheMd5Check() throws Exception {
        byte[] content = bytes(5000);
        String md5 = SharePatchFileUtil.getMD5(addPatch("1.0", 2, content));
        install(loadResult(null));
        // a download that stopped part way, with bytes that are not the patch's
        File partial = new File(app.getFilesDir(), "patch/patch_1.0_2_" + md5.substring(0, 8) + ".apk");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[1000]);
        }

        assertTrue(TinkerManager.getInstance().checkUpdate(appInfo, result));
        runStartedHotfixService();
        // The callback can fire before the second report reaches the server, so the wait needs
        // both conditions.
        await(() -> result.done && server.reports().size() == 2);

        assertEquals(-158, result.code);
        assertEquals(content.length, partial.length());
        // the two reports are sent one after the other without waiting: they may arrive in either order
        assertReport(reportOfStep("0"), "0", "0");
        assertReport(reportOfStep("1"), "1", "-158");
    }

    @Test
    public void downloadedPatchGoesToTinkerAndItsSuccessIsReported() throws Exception {
        byte[] content = bytes(3000);
        String md5 = SharePatchFileUtil.getMD5(addPatch("1.0", 2, content));
        options.allowAutoRestartApp = false;
        install(loadResult(null));

        assertTrue(TinkerManager.getInstance().checkUpdate(appInfo, result));
        runStartedHotfixService();
        await(() -> server.reports().size() == 1);
        assertReport(server.reports().get(0), "0", "0");
        File downloaded = new File(app.getFilesDir(), "patch/patch_1.0_2_" + md5.substring(0, 8) + ".apk");
        // The check hands the downloaded file to Tinker's patch service through the
        // patch_path_extra extra. The Result stays pending because the outcome only comes back
        // through the result service.
        assertEquals(downloaded.getPath(), nextStarted(TinkerPatchService.class).getStringExtra("patch_path_extra"));
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
        assertFalse(result.done);

        // This is the PatchResult Tinker's patch service would send. Its costTime of 42 returns in
        // the second report's desc as "cost=42".
        PatchResult patched = new PatchResult();
        patched.isSuccess = true;
        patched.rawPatchFilePath = downloaded.getPath();
        patched.costTime = 42;
        runResultService(patched);
        File storedAppInfo = new File(app.getFilesDir(), "patch/appinfo.data");
        // The wait also requires patch/appinfo.data to be gone, so the checks below run only after
        // the SDK has finished clearing its saved app info and the downloaded file.
        await(() -> result.done && server.reports().size() == 2 && !storedAppInfo.exists());

        assertTrue(result.success);
        assertReport(server.reports().get(1), "1", "0");
        assertEquals("cost=42", server.reports().get(1).get("desc"));
        assertFalse(downloaded.exists());
    }

    @Test
    public void checkUpdateRefusesBeforeInstallAndWhileAChecksRuns() {
        // Without installTinker the check is refused. Once installed, the first call is accepted,
        // and a second call while it runs is refused even with another callback.
        assertFalse(TinkerManager.getInstance().checkUpdate(appInfo, result));

        install(loadResult(null));
        assertTrue(TinkerManager.getInstance().checkUpdate(appInfo, result));
        assertFalse(TinkerManager.getInstance().checkUpdate(appInfo, new Result()));
    }

    @Test
    public void downloadsReplaceAnEarlierFileAndFailOnAnErrorStatus() throws Exception {
        byte[] content = bytes(3000);
        addPatch("1.0", 2, content);
        String url = server.baseUrl() + "/files/" + APP_KEY + "/1.0/2.apk";
        // The same checks run on both clients: true uses the http package client (enqueueDownload
        // with a RequestHolder), false uses the net package client (executeDownload with a
        // HotfixLogger).
        for (boolean client002 : new boolean[]{true, false}) {
            // an earlier download is in the way, and the server answers with the whole file
            File saved = tmp.newFile();
            Files.write(saved.toPath(), bytes(100));
            // The 100 old bytes are replaced, not appended to, so the file holds exactly the
            // 3000-byte patch.
            assertEquals(saved, download(client002, url, saved));
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
            // No file exists at the ".missing" path, so the answer is an error object rather than
            // the File.
            assertFalse(download(client002, url + ".missing", saved) instanceof File);
        }

        RequestParams query = new RequestParams();
        query.put("a", "1");
        // The query parameters end up in the URL; an empty header set adds nothing to it.
        assertEquals(url + "?a=1", RequestFactory.buildGetRequest(url, query, new RequestParams()).url().toString());
    }

    /**
     * Starts one download with the chosen client and polls until the Answer is set. The result is
     * the File on success, or an ApiException or ErrorResult on failure.
     */
    private static Object download(boolean client002, String url, File saved) throws InterruptedException {
        Answer answer = new Answer();
        if (client002) {
            com.netease.nim.hotfix.http.HttpClient.enqueueDownload(com.netease.nim.hotfix.http.request.RequestFactory
                    .buildGetRequest(url, null, null), new RequestHolder(answer, saved.getPath()));
        } else {
            HttpClient.executeDownload(RequestFactory.buildGetRequest(url, null, new RequestParams()), new HotfixLogger(answer, saved.getPath()));
        }
        await(() -> answer.result != null);
        return answer.result;
    }

    /**
     * Looks reports up by step, not by position, because arrival order is not fixed. If the step
     * is missing, the error lists every report received.
     */
    private Map<String, String> reportOfStep(String step) {
        for (Map<String, String> report : server.reports()) {
            if (step.equals(report.get("step"))) {
                return report;
            }
        }
        throw new AssertionError("no report of step " + step + " in " + server.reports());
    }

    /**
     * Every report must name the app key, app version "1.0" and patch version "2" that the tests
     * use.
     */
    static void assertReport(Map<String, String> report, String step, String code) {
        assertEquals(step, report.get("step"));
        assertEquals(code, report.get("code"));
        assertEquals(APP_KEY, report.get("appKey"));
        assertEquals("1.0", report.get("appVer"));
        assertEquals("2", report.get("patchVer"));
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content repeatable, so bytes(3000) returns the
        // same array on every call and byte-exact comparisons hold.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
