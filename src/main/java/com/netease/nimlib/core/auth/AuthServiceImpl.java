/*
 * Sends command 1 with the account to start a login and command 3 to log out, after recording the
 * pending callback or ending the UI session locally.
 */
package com.netease.nimlib.core.auth;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.support.parcel.TaggedText;

/**
 * Serves AuthService on the UI side: the call's task waits in SessionManager for the login result,
 * and the core side is asked to log in or out.
 */
public final class AuthServiceImpl extends BaseMsgService implements AuthService {

    @Override
    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        SessionManager manager = SessionManager.getInstance();
        // Stored before sending, so the core side's answer finds the callback already waiting.
        manager.loginCallback = getMsgTask();
        // The credentials are kept on this side before the core side is asked.
        NimClient.setLoginInfo(info);
        manager.messageSender.send(1, new TaggedText(info.getAccount()));
        return null;
    }

    @Override
    public void logout() {
        SessionManager manager = SessionManager.getInstance();
        // The local session ends first, then the core side is told.
        manager.logout();
        manager.messageSender.send(3, new TaggedText(true));
    }
}
