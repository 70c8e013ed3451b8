package com.netease.nim.hotfix;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.netease.nim.hotfix.core.tinker.TinkerLoadReporter;
import com.netease.nim.hotfix.sdk.SDKOptions;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TinkerManagerTest {

    @Test
    public void installTinkerInstallsTinkerWithTheSdkReporters() {
        Application app = RuntimeEnvironment.getApplication();
        // What TinkerLoader hands the app on a device when no patch is loaded yet.
        Intent loadResult = new Intent();
        ShareIntentUtil.setIntentReturnCode(loadResult, ShareConstants.ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST);
        DefaultApplicationLike applicationLike = new DefaultApplicationLike(app, ShareConstants.TINKER_ENABLE_ALL,
                false, SystemClock.elapsedRealtime(), System.currentTimeMillis(), loadResult);

        TinkerManager.getInstance().installTinker(applicationLike, new SDKOptions());

        assertTrue(Tinker.isTinkerInstalled());
        assertTrue(Tinker.with(app).getLoadReporter() instanceof TinkerLoadReporter);
    }
}
