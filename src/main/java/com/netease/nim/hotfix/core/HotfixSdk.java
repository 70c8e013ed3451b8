/*
 * Holds the process-wide hotfix state in one static instance made by start: the application
 * context, the options, and whether this is the main or the patch process. Only one patch check
 * runs at a time. checkUpdate stores the caller's callback and raises the checking flag.
 * finishCheck, called wherever the check ends, posts the result to the main thread and lowers the
 * flag. Before start, checkUpdate and isChecking return false, getMainHandler returns null and
 * getOptions returns the default options.
 */
package com.netease.nim.hotfix.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.core.monitor.ScreenOffMonitor;
import com.netease.nim.hotfix.sdk.PatchCallback;
import com.netease.nim.hotfix.sdk.SDKOptions;

import java.io.File;

public final class HotfixSdk {
    static HotfixSdk instance;
    private Context context;
    private SDKOptions options;
    /**
     * Bit flags from the constants below; it stays 0 when the process name matches neither the
     * package name nor the ":patch" suffix.
     */
    private int processType;

    // 进程类型
    private static int PROCESS_UI = 0x2;
    private static int PROCESS_PATCH = 0x1;

    // 补丁查询回调
    PatchCallback patchCallback;
    private boolean checking = false; // 是否正在查询补丁

    /**
     * 启动
     */
    public synchronized static void start(Context context, SDKOptions options) {
        if (context == null) {
            return;
        }

        if (options == null) {
            options = SDKOptions.DEFAULT;
        }

        // Each call builds a fresh instance, so a check in progress and its callback are dropped.
        instance = new HotfixSdk();
        instance.context = context.getApplicationContext();
        instance.options = options;

        // 区分进程类型
        String packageName = context.getPackageName();
        String processName = PatchApi.getProcessName(context);
        if (packageName.equals(processName)) {
            instance.processType = PROCESS_UI;
        }
        if (processName.endsWith(":patch")) {
            instance.processType = PROCESS_PATCH;
        }

        // log
        String logPath = TinkerPatchManager.getInstance().getPatchDirectory() + File.separator + "log";
        // The log folder path comes from TinkerPatchManager's patch directory, so that manager
        // must already hold its application.
        HotfixLogger.init(logPath, Log.INFO);
        HotfixLogger.info("=================== NIM Hotfix SDK start" + getProcessTag() + " ======================");
        ScreenOffMonitor.startMonitor(TinkerPatchManager.getInstance().getContext());
    }

    /**
     * 启动补丁检查
     *
     * @return true，已启动检查，等回调；false，当前正在检查，请稍后查询
     */
    public synchronized static boolean checkUpdate(PatchCallback patchCallback) {
        if (instance == null) {
            return false;
        }

        if (instance.checking) {
            return false;
        } else {
            // Only the first caller since the last finishCheck gets here; its callback is kept for
            // finishCheck to deliver.
            instance.patchCallback = patchCallback;
            instance.checking = true;
            HotfixLogger.info("begin to check update...");
            return true;
        }
    }

    /**
     * 主进程进程patch通知检查完成结果
     */
    public synchronized static void finishCheck(int code, String msg) {
        if (instance == null || !instance.checking) {
            return;
        }

        // With no callback or no handler nothing is delivered, but the flag below is still cleared
        // so a new check can start.
        if (instance.patchCallback != null) {
            Handler handler = getMainHandler();
            if (handler != null) {
                // The task reads patchCallback in its constructor, here under the lock, so the
                // reply goes to this check's callback even if a later check replaces it.
                handler.post(new PatchCheckCallbackTask(code, msg));
            }
        }
        instance.checking = false;
    }

    public synchronized static boolean isChecking() {
        return instance != null && instance.checking;
    }

    /**
     * 区分主进程和patch进程，主进程tag=[ui]，patch进程tag=[patch]
     */
    public static String getProcessTag() {
        // UI is tested first, so processType 2 gives "[ui]", 1 gives "[patch]" and 0 gives "[x]".
        boolean isUIProcess = (instance.processType & PROCESS_UI) != 0;
        if (isUIProcess) {
            return "[ui]";
        }
        boolean isPatchProcess = (instance.processType & PROCESS_PATCH) != 0;
        if (isPatchProcess) {
            return "[patch]";
        }
        return "[x]";
    }

    /**
     * 获取主线程通道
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
