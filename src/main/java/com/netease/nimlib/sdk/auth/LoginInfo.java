/*
 * Holds an account and a token that never change after construction and can be serialized.
 */
package com.netease.nimlib.sdk.auth;

import java.io.Serializable;

/**
 * An account and the token it logs in with.
 */
public class LoginInfo implements Serializable {
    /**
     * Fixed so that serialized instances still read back while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private final String account;
    private final String token;

    public LoginInfo(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
