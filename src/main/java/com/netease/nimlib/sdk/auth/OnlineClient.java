/*
 * Exposes getters only, so a holder can read the client it describes but never change it.
 */
package com.netease.nimlib.sdk.auth;

import java.io.Serializable;

/**
 * Another client that is logged in to the same account.
 */
public interface OnlineClient extends Serializable {
    String getOs();

    int getClientType();

    long getLoginTime();

    String getClientIp();
}
