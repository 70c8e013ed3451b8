/*
 * Has two steps in order: the sync after login begins, then completes.
 */
package com.netease.nimlib.sdk.auth.constant;

/**
 * Where the data sync after a login stands.
 */
public enum LoginSyncStatus {
    BEGIN_SYNC,
    SYNC_COMPLETED
}
