/*
 * Tests TinkerManager with Tinker running under Robolectric: installTinker installs Tinker with
 * the SDK's load reporter and writes a log under the patch folder, isInstalledPatch compares
 * against the md5 from the load result, and loadPatch starts Tinker's patch service only after
 * install.
 */
package com.netease.nim.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.netease.nim.hotfix.core.tinker.TinkerLoadReporter;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TinkerManagerTest extends HotfixTestBase {

    @Test
    public void installTinkerInstallsTinkerAndLogsToThePatchFolder() throws Exception {
        install(loadResult(null));

        assertTrue(Tinker.isTinkerInstalled());
        assertTrue(Tinker.with(app).getLoadReporter() instanceof TinkerLoadReporter);
        File log = new File(app.getFilesDir(), "patch/log/nim_hotfix_sdk.log");
        // The log is written after install returns, so the test polls for a Tinker line before it
        // checks for the SDK's start banner.
        await(() -> log.exists() && read(log).contains("TINKER: "));
        assertTrue(read(log).contains("HOTFIX: =================== NIM Hotfix SDK start"));
    }

    @Test
    public void isInstalledPatchComparesWithTheLoadedPatch() {
        String loaded = "0123456789abcdef0123456789abcdef";
        install(loadResult(loaded));

        // The load result marks this md5 as loaded, so only a PatchInfo with the same md5 counts
        // as installed.
        assertTrue(TinkerManager.getInstance().isInstalledPatch(patchInfo(loaded)));
        assertFalse(TinkerManager.getInstance().isInstalledPatch(patchInfo("fedcba9876543210fedcba9876543210")));
    }

    @Test
    public void loadPatchHandsTheFileToTinkersPatchServiceOnceInstalled() throws Exception {
        File patch = tmp.newFile("patch.apk");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            out.write("a patch".getBytes(StandardCharsets.UTF_8));
        }

        // Before install, loadPatch starts no service at all, so the started-service queue is
        // empty.
        TinkerManager.getInstance().loadPatch(patch.getPath(), null);
        assertNull(shadowOf(app).getNextStartedService());

        install(loadResult(null));
        TinkerManager.getInstance().loadPatch(patch.getPath(), null);
        assertEquals(patch.getPath(), nextStarted(TinkerPatchService.class).getStringExtra("patch_path_extra"));
    }

    private static PatchInfo patchInfo(String md5) {
        PatchInfo info = new PatchInfo();
        info.appVer = "1.0";
        info.patchVer = "2";
        info.url = "http://127.0.0.1/p.apk";
        info.md5 = md5;
        info.fileSize = 10;
        return info;
    }

    /**
     * Returns "" on any read failure, such as a file not yet created, so a polling condition reads
     * false instead of throwing.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
