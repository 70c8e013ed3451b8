/*
 * Extends ResultCallback with a hook for requests that report the percentage of bytes received.
 */
package com.netease.nim.hotfix.http.callback;

public interface ProgressCallback extends ResultCallback {
    /**
     * Called on the main thread with the percentage of bytes received so far.
     */
    void onProgress(int progress);
}
