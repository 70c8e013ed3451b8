/*
 * Declares the account login service, marked as a service interface for the proxy; login returns a
 * future that can be aborted, while logout returns nothing to wait on.
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.service.ServiceInterface;

/**
 * Login and logout of an account.
 */
@ServiceInterface
public interface AuthService {
    /**
     * Logs in; the future gets the login info on success, or the result code (302 for a refused
     * account or token, 408 for no reply).
     */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
