/*
 * Wraps the callee list from a keep-calling answer. The list is stored as given, not copied, and
 * only the reference is final.
 */
package com.netease.nimlib.avchat;

import java.util.List;

/**
 * The server's answer to a keep-calling notify: the callees still being called; empty ends the
 * notifies.
 */
public class KeepCallingResult {
    public final List<String> uids;

    public KeepCallingResult(List<String> uids) {
        this.uids = uids;
    }
}
