/*
 * Lists the account's login states, turns a server login result code into one of them, and marks
 * which states end automatic re-login.
 */
package com.netease.nimlib.sdk;

/**
 * The online status of the account.
 */
public enum StatusCode {
    UNLOGIN,
    NET_BROKEN,
    LOGINING,
    LOGINED,
    /**
     * The server removed this client from the account.
     */
    KICKOUT,
    /**
     * Another client of the account took this client's place.
     */
    KICK_BY_OTHER_CLIENT,
    /**
     * The server refused the account or its token.
     */
    PWD_ERROR;

    /**
     * The status a login result code leads to: 200 logs in, 302 means the account or token was
     * refused, and any other code leaves the client logged out.
     */
    public static StatusCode statusOfResCode(int code) {
        switch (code) {
            case 200:
                return LOGINED;
            case 302:
                return PWD_ERROR;
            // Any other code, such as 408 or 500, leads to UNLOGIN rather than one of the refusal
            // states, and since wontAutoLogin is false for UNLOGIN, logging in again stays
            // possible.
            default:
                return UNLOGIN;
        }
    }

    /**
     * True for the statuses after which logging in again with the same login info is pointless.
     */
    public boolean wontAutoLogin() {
        return this == KICKOUT || this == KICK_BY_OTHER_CLIENT || this == PWD_ERROR;
    }
}
