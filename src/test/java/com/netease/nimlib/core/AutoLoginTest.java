/*
 * Checks that NIMClient.init, given saved login info and an address for the ImServer stub, logs in
 * by itself and schedules the keep-alive jobs. The SDK initializes once per process, so this class
 * has a sandbox of its own, and tearDown only stops the server.
 */
package com.netease.nimlib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.netease.nimlib.AppState;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.TreeSet;

import stubs.ImServer;

/** Init on a fresh SDK (the SDK starts once per process, as in an app; each class has its own sandbox). */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @After
    public void tearDown() {
        ImServer.stop();
    }

    @Test
    public void initWithSavedLoginInfoLogsInByItselfAndSchedulesTheKeepAliveJobs() throws Exception {
        int port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        SDKOptions options = new SDKOptions();
        options.appKey = "app";
        options.serverAddresses = new ServerAddresses();
        // The default link is the local stub on the port it was started on.
        options.serverAddresses.defaultLink = "127.0.0.1:" + port;
        Context context = RuntimeEnvironment.getApplication();

        NIMClient.init(context, new LoginInfo("alice", "secret"), options);

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        TreeSet<Integer> ids = new TreeSet<>();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s until three pending jobs exist, rebuilding the id set
        // each round.
        while (ids.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ids.clear();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                ids.add(job.getId());
            }
        }
        assertEquals(StatusCode.LOGINED, AppState.getStatus());
        // The TreeSet keeps the ids sorted, so the string compares exactly.
        assertEquals("[0, 1, 2]", ids.toString());
        assertTrue(LoginSession.hasLoginInfo());
    }
}
