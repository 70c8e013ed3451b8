/*
 * Carries a tunnel join's result from the native callback to RtsEngineImpl.onLogin.
 */
package com.netease.nimlib.rts.internal.net;

/**
 * The outcome of joining a tunnel channel: the code (200 joined) and, when the server records the
 * tunnel, where.
 */
public final class auth_result {
    public int code;
    public String recordInfo;
}
