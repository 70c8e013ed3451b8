/*
 * Holds the process-wide connection state: one instance owns the connector, the login session, a
 * single-thread response executor and the notification dispatcher. start wires the session to the
 * context, the connector and a new Authenticator, then logs in if login info exists. restart tears
 * these down and calls start again. sendRequest gives outgoing requests a rotating sequence
 * number, and onLoginResult closes a login attempt, updates the status and, on LOGINED, schedules
 * three background jobs. An atomic state guards the lifecycle, moving 1→2→3 on start and 3→4→1 on
 * teardown.
 */
package com.netease.nimlib.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.netease.nimlib.AppState;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.common.task.TaskExecutor;
import com.netease.nimlib.core.auth.Authenticator;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.net.Connector;
import com.netease.nimlib.job.NIMJobService;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.protocol.dispatch.NotificationDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.support.Reporter;
import com.netease.nimlib.support.parcel.TaggedText;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionCore {

    /**
     * This is created eagerly through the private constructor, so it is the only instance.
     */
    private static ConnectionCore instance = new ConnectionCore();

    public static ConnectionCore getInstance() {
        return instance;
    }

    // 状态:
    // 1, STOPPED
    // 2, STARTING
    // 3, STARTED
    // 4, RESTARTING
    public AtomicInteger state = new AtomicInteger(1);
    /**
     * The context is set by start and passed back to start by restart.
     */
    public Context appContext;
    public LoginSession loginSession = new LoginSession();
    /**
     * This is the next sequence number to hand out; it starts at 2, and sendRequest keeps it in
     * range.
     */
    private AtomicInteger sequence = new AtomicInteger(2);
    /**
     * The callback receives this core, so connector events come back into this instance's session
     * and executor.
     */
    public Connector connector = new Connector(new ConnectionCallback(this), null);
    TaskExecutor executor = new TaskExecutor("Response", TaskExecutor.SINGLE_THREAD, false);
    NotificationDispatcher dispatcher = new NotificationDispatcher(executor);

    private ConnectionCore() {
    }

    public final void start(Context context) {
        // Only a call that moves the state from STOPPED to STARTING proceeds; a start while the
        // core is starting or started returns at once.
        if (!state.compareAndSet(1, 2)) {
            return;
        }

        Logger.i("core", "startup");

        appContext = context;

        // The executor is started before any login is attempted, because ConnectionCallback queues
        // connection changes on it.
        executor.start();
        LoginSession session = loginSession;
        session.context = context;
        session.connector = connector;
        session.authenticator = new Authenticator(session);
        if (LoginSession.hasLoginInfo()) {
            session.login(NimClient.getLoginInfo(), true);
        }
        // The state becomes STARTED only after the session has been wired and any login has been
        // started.
        state.compareAndSet(2, 3);
    }

    public final void onLoginResult(int result) {
        // The report is sent only while the UI side is connected.
        if (AppState.isUiConnected()) {
            Reporter.send(2, new TaggedText(NimClient.getConfig().customTag));
        }
        LoginSession session = loginSession;
        // Removing the timeout posted by ConnectionCallback stops that timer from firing for an
        // attempt that already has a result.
        session.getHandler().removeCallbacks(session.loginTimeoutTask);
        session.loginRequest = null;
        // A failing first login also resets the authenticator and clears the login info. For
        // example, the 415 raised by a drop before the first result takes this branch.
        if (!session.firstLoginDone && result != 200) {
            session.authenticator.reset();
            NimClient.setLoginInfo(null);
        }
        // After this, a drop no longer ends a login with 415, and login requests no longer carry
        // the first-login flag.
        session.firstLoginDone = true;
        session.resultCode = result;
        StatusCode code = StatusCode.statusOfResCode(result);
        // For codes that won't auto-login, the connector is stopped and the login info is dropped
        // before the status is published.
        if (code.wontAutoLogin()) {
            session.connector.stop();
            NimClient.setLoginInfo(null);
        }
        session.setStatus(code);
        if (code == StatusCode.LOGINED) {
            Context context = NimClient.getContext();
            // JobScheduler exists only from API 21, so older devices schedule no jobs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    List<JobInfo> pendingJobs = scheduler.getAllPendingJobs();
                    // The pending job ids are only logged; they do not affect what is scheduled.
                    if (pendingJobs != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("pending job ids=[");
                        for (JobInfo info : pendingJobs) {
                            builder.append(info.getId()).append(";");
                        }
                        builder.append("]");
                        Logger.debug("JobCore", builder.toString());
                    }
                    ComponentName component = new ComponentName(context, NIMJobService.class);
                    // Three jobs target NIMJobService. Job 0 runs every 180000 ms (3 min). Job 1
                    // runs every 300000 ms (5 min) and needs any network. Job 2 needs charging and
                    // has a 1200000 ms (20 min) deadline. Each successful login schedules the same
                    // ids again, which replaces the earlier jobs rather than adding more.
                    JobInfo.Builder periodicBuilder = new JobInfo.Builder(0, component);
                    periodicBuilder.setPeriodic(180000L);
                    JobInfo.Builder networkBuilder = new JobInfo.Builder(1, component);
                    networkBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    networkBuilder.setPeriodic(300000L);
                    JobInfo.Builder chargingBuilder = new JobInfo.Builder(2, component);
                    chargingBuilder.setRequiresCharging(true);
                    chargingBuilder.setOverrideDeadline(1200000L);
                    JobInfo[] jobs = {periodicBuilder.build(), networkBuilder.build(), chargingBuilder.build()};
                    for (JobInfo info : jobs) {
                        int scheduleResult = scheduler.schedule(info);
                        // JobScheduler.schedule returns RESULT_SUCCESS (1) on success and
                        // RESULT_FAILURE (0) otherwise.
                        if (scheduleResult > 0) {
                            Logger.i("JobCore", "schedule job success, job id=" + info.getId());
                        } else {
                            Logger.error("JobCore", "schedule job failed, job id=" + info.getId()
                                    + ", error code=" + scheduleResult);
                        }
                    }
                    Logger.i("JobCore", "job core startup success");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("JobCore", "job core startup failed, e=" + e.getMessage());
                }
            }
        }
    }

    /**
     * 发送请求
     *
     * @param request 请求
     */
    public final void sendRequest(BaseRequest request) {
        Header header = request.getHeader();
        // Sequences cycle through 2..999. When the counter reaches 1000 it is reset past 2 and 2 is
        // used, so this method never assigns 0 or 1 and no sequence is issued twice in a row.
        short newSeq = (short) sequence.getAndAdd(1);
        if (newSeq >= 1000) {
            sequence.set(3);
            newSeq = 2;
        }
        header.serialId = newSeq;

        connector.send(request);
    }

    /**
     * 处理通知
     *
     * @param notification 通知
     */
    public final void dispatchNotification(ResponseData.Notification notification) {
        dispatcher.dispatch(notification);
    }

    public final void restart() {
        // Only a STARTED core is torn down. In any other state the teardown is skipped, but start
        // is still called below.
        if (state.compareAndSet(3, 4)) {
            Logger.i("core", "shutdown");

            // The connector is stopped before the session is detached from the authenticator,
            // context and connector.
            connector.stop();
            LoginSession session = loginSession;
            if (session.authenticator != null) {
                session.authenticator.reset();
                session.authenticator = null;
            }
            NimClient.setLoginInfo(null);
            session.context = null;
            session.connector = null;
            // The executor is stopped after the session is detached, and start restarts it.
            executor.stop();
            state.compareAndSet(4, 1);
        }

        // start reuses the context from the last start, and it proceeds only if the state is back
        // to STOPPED (1).
        start(appContext);
    }
}
