/*
 * Holds the core side's login state: the Connector and Authenticator it works with, the login
 * request awaiting a reply, and the result code that setStatus reports once and then clears. login
 * stores the credentials and restarts the link. The timeout task fails the login with 408 only
 * while a request is still pending. Each status change travels to the UI side through Reporter as
 * a LoginStatus inside a Bundle.
 */
package com.netease.nimlib.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.core.auth.Authenticator;
import com.netease.nimlib.core.net.Connector;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.support.Reporter;
import com.netease.nimlib.support.parcel.LoginStatus;

/**
 * The login on the core side: the link it runs on, the login request in flight and its timeout,
 * and the online status, which each change reports to the UI side.
 */
public final class LoginSession {
    public Context context;
    public Connector connector;
    public Authenticator authenticator;
    public LoginRequest loginRequest;
    public boolean firstLoginDone;
    /**
     * The result code of the login reply being handled, reported with the status it leads to;
     * 0 for a status that is no login result.
     */
    public int resultCode;
    private Handler handler;

    /**
     * A login that gets no reply within its time fails with 408.
     */
    public final Runnable loginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timeout runs on whatever thread posted it, such as the handler thread; the check
            // and the result are handed to ConnectionCore's executor.
            final ConnectionCore core = ConnectionCore.getInstance();
            core.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A null loginRequest means no login is pending, so a timeout that fires late
                    // does nothing.
                    if (loginRequest != null) {
                        Logger.w("core", "login timeout");
                        core.onLoginResult(408);
                    }
                }
            });
        }
    };

    /**
     * True only when credentials are stored and their account is non-empty; null info or an empty
     * account both give false.
     */
    public static boolean hasLoginInfo() {
        LoginInfo info = NimClient.getLoginInfo();
        return info != null && !TextUtils.isEmpty(info.getAccount());
    }

    /**
     * Logs in on a new link. A login by call (auto false) starts over as a first login, whose
     * failure drops the credentials.
     */
    public final void login(LoginInfo info, boolean auto) {
        NimClient.setLoginInfo(info);
        if (!auto) {
            firstLoginDone = false;
        }
        // stop drops the old link without a state report, so the callback sees only the new link's
        // states, starting with connecting.
        connector.stop();
        connector.connect();
    }

    public final void setStatus(StatusCode status) {
        Logger.i("core", "status " + status);
        Bundle bundle = new Bundle();
        bundle.putSerializable("status", new LoginStatus(status, resultCode, NimClient.getLoginInfo()));
        // The code goes out with this one status only; clearing it keeps a later, unrelated status
        // from carrying a stale login result.
        resultCode = 0;
        Reporter.send(1, bundle);
    }

    /**
     * Created on the first call; synchronized so two callers never start two threads.
     */
    public final synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("LoginSession");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
