/*
 * Hosts the patch check: start launches the service, each start command queues a patch info
 * request on HotfixHandler, and onPatchInfoReceived either ends the check with a result code or
 * stores the info and queues the download. The handler comes from the default Handler constructor,
 * so it runs on the looper of the thread that creates the service.
 */
package com.netease.nim.hotfix.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.ResponseCode;

public class HotfixService extends Service {
    /**
     * Read by HotfixHandler when the download message runs; set only after the info passes
     * isValid.
     */
    PatchInfo patchInfo;
    Handler handler = new HotfixHandler(this);

    public static void start(Context context) {
        try {
            Intent i = new Intent(context, HotfixService.class);
            context.startService(i);
        } catch (Exception e) {
            String info = "start HotfixService failed, e=" + e.getMessage();
            HotfixLogger.info(info);
            // A failure to start is reported through finishCheck instead of thrown, so callers of
            // start see no exception.
            HotfixSdk.finishCheck(ResponseCode.INIT_START_SERVICE_EXCEPTION, info);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HotfixLogger.info("begin to get patch info from server...");
        handler.sendEmptyMessage(HotfixHandler.REQUEST_INFO_FROM_SERVER);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending request or download messages are dropped so none runs after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    void onPatchInfoReceived(PatchInfo info) {
        if (info == null) {
            HotfixSdk.finishCheck(ResponseCode.WITHOUT_ANY_PATCH, "without any newly patch");
            return;
        }
        if (!info.isValid()) {
            HotfixSdk.finishCheck(ResponseCode.DOWNLOAD_PATCH_INFO_PARSE_ERROR, "downloaded patch info invalid");
            return;
        }
        patchInfo = info;
        LocalDataStore.savePatchInfo(info);
        handler.sendEmptyMessage(HotfixHandler.BEGIN_DOWNLOAD_PATCH_FILE);
        HotfixLogger.info("begin to download patch file from nos...");
    }
}
