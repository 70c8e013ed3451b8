/*
 * Holds the process-wide state of one update check: the init options, the caller's PatchCallback,
 * and a checking flag that lets only one check run at a time. checkUpdate claims the flag and
 * stores the callback. onPatchCallbackDone posts the result to that callback on the main looper
 * and clears the flag, so every path that ends a check must call it or later checks are refused.
 * All entry points are static and synchronized on the class. init also tags the process for logs
 * and starts background monitoring.
 */
package com.netease.nim.hotfix.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.netease.nim.hotfix.core.lifecycle.BackgroundHelper;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.SDKOptions;

import java.io.File;

public class HotfixManager {

    private static HotfixManager instance;

    private Context context;
    private SDKOptions options;
    /**
     * Bit values for processFlags: FLAG_PATCH is 1 and FLAG_UI is 2.
     */
    private static int FLAG_UI = 1 << 1;
    private static int FLAG_PATCH = 1;
    private int processFlags;
    private PatchCallback callback;
    private boolean checking = false;

    /**
     * A null context makes this a no-op. Calling it again replaces the instance, which drops the
     * callback and checking flag of any running check.
     */
    public static synchronized void init(Context context, SDKOptions options) {
        if (context == null) {
            return;
        }
        if (options == null) {
            options = SDKOptions.DEFAULT;
        }
        instance = new HotfixManager();
        instance.context = context.getApplicationContext();
        instance.options = options;
        // Must run after instance is assigned, because resolveProcessName writes
        // instance.processFlags.
        resolveProcessName(context);
        // The log directory sits under the patch directory, which is resolved through
        // HotfixManagerImpl's context.
        HotfixLogger.init(HotfixManagerImpl.getInstance().getPatchDirectory()
                + File.separator + "log", Log.INFO);
        HotfixLogger.info("=================== NIM Hotfix SDK start"
                + getProcessTag() + " ======================");
        BackgroundHelper.startMonitor(HotfixManagerImpl.getInstance().getContext());
    }

    /**
     * Returns false, leaving the state untouched, if init has not run or a check is already in
     * progress. True means the caller now owns the check and must end it through
     * onPatchCallbackDone.
     */
    public static synchronized boolean checkUpdate(PatchCallback callback) {
        if (instance == null) {
            return false;
        }
        if (instance.checking) {
            return false;
        }
        instance.callback = callback;
        instance.checking = true;
        HotfixLogger.info("begin to check update...");
        return true;
    }

    /**
     * Ignored when no check is running, so a second completion for the same check is dropped.
     */
    public static synchronized void onPatchCallbackDone(final int code, final String msg) {
        if (instance == null || !instance.checking) {
            return;
        }
        if (instance.callback != null) {
            Handler handler = getMainHandler();
            // The callback of this check, not of one started before the post runs.
            final PatchCallback callback = instance.callback;
            // With no handler, which means no context, the callback is never called, but the flag
            // below is still cleared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HotfixLogger.info("reply patch callback, check update done!");
                        if (code != 0) {
                            callback.onFailed(code, msg);
                        } else {
                            callback.onSuccess();
                        }
                    }
                });
            }
        }
        instance.checking = false;
    }

    public static synchronized boolean isChecking() {
        return instance != null && instance.checking;
    }

    /**
     * A process named exactly as the package gets FLAG_UI, and one ending in ":patch" gets
     * FLAG_PATCH. Any other process keeps flags 0, and getProcessTag returns "[x]" for it.
     */
    private static String resolveProcessName(Context context) {
        String packageName = context.getPackageName();
        String processName = PatchApi.getProcessName(context);
        String subProcessSuffix = ":patch";
        if (packageName.equals(processName)) {
            instance.processFlags = FLAG_UI;
        }
        if (processName.endsWith(subProcessSuffix)) {
            instance.processFlags = FLAG_PATCH;
        }
        return processName;
    }

    private static boolean isUiProcess() {
        return (instance.processFlags & FLAG_UI) != 0;
    }

    private static boolean isPatchProcess() {
        return (instance.processFlags & FLAG_PATCH) != 0;
    }

    public static String getProcessTag() {
        String tag = "[x]";
        if (isUiProcess()) {
            tag = "[ui]";
        } else if (isPatchProcess()) {
            tag = "[patch]";
        }
        return tag;
    }

    /**
     * Builds a new Handler on every call. Returns null before init.
     */
    public static Handler getMainHandler() {
        if (instance == null || instance.context == null) {
            return null;
        }
        return new Handler(instance.context.getApplicationContext().getMainLooper());
    }

    public static SDKOptions getOptions() {
        if (instance == null) {
            return SDKOptions.DEFAULT;
        }
        return instance.options;
    }
}
