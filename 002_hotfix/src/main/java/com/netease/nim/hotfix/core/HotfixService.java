package com.netease.nim.hotfix.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.netease.nim.hotfix.core.model.PatchResponse;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.http.callback.IntCallback;
import com.netease.nim.hotfix.http.callback.ResultCallback;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;

public class HotfixService extends Service {

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    requestPatchInfo(HotfixManagerImpl.getInstance2().getAppInfo());
                    break;

                case 2:
                    downloadPatch();
                    break;
            }
        }
    };
    private PatchInfo patchInfo;

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, HotfixService.class));
        } catch (Exception e) {
            String msg = "start HotfixService failed, e=" + e.getMessage();
            HotfixLogger.info(msg);
            HotfixManager.onPatchCallbackDone(-1003, msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HotfixLogger.info("begin to get patch info from server...");
        handler.sendEmptyMessage(1);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void requestPatchInfo(AppInfo appInfo) {
        HotfixApi.fetchPatchInfo(appInfo, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                PatchResponse response = (PatchResponse) data;
                if (response.isSuccess()) {
                    HotfixLogger.info("get patch info success, patch info=" + response.toString());
                    applyPatchInfo(response.data);
                } else {
                    HotfixLogger.error("get patch info failed!!! code=" + response.code + ", msg=" + response.msg + ", stop hotfix service!");
                    HotfixManager.onPatchCallbackDone(response.code, response.msg);
                    stopSelf();
                }
            }

            @Override
            public void onError(ApiException exception) {
                HotfixLogger.error("get patch info failed!!! code=" + exception.getCode() + ", msg=" + exception.getMessage() + ", stop hotfix service!");
                HotfixManager.onPatchCallbackDone(exception.getCode(), exception.getMessage());
                stopSelf();
            }
        });
    }

    private void applyPatchInfo(PatchInfo patchInfo) {
        if (patchInfo == null) {
            HotfixManager.onPatchCallbackDone(200, "without any newly patch");
            return;
        }
        if (!patchInfo.isValid()) {
            HotfixManager.onPatchCallbackDone(-3, "downloaded patch info invalid");
            return;
        }
        this.patchInfo = patchInfo;
        PatchStore.savePatchInfo(patchInfo);
        handler.sendEmptyMessage(2);
        HotfixLogger.info("begin to download patch file from nos...");
    }

    private void downloadPatch() {
        if (patchInfo == null || TextUtils.isEmpty(patchInfo.url)) {
            return;
        }
        final String savePath = HotfixManagerImpl.getInstance2().getPatchDirectory()
                .concat(patchInfo.toKey()).concat(".apk");
        final String url = patchInfo.url;
        final String md5 = patchInfo.md5;
        boolean finish = HotfixApi.downloadPatch(url, savePath, patchInfo.fileSize, md5, new IntCallback() {
            @Override
            public void onProgress(int progress) {
                HotfixLogger.debug("download patch file, progress=" + progress);
            }

            @Override
            public void onSuccess(Object data) {
                HotfixLogger.info("download patch file success, saved path=" + savePath + ", begin to load...");
                PatchReporter.reportDownloadResult(0, null);
                HotfixManagerImpl.getInstance2().loadPatch(savePath, md5);
            }

            @Override
            public void onError(ApiException exception) {
                HotfixLogger.error("download patch file failed!!! stop hotfix service");
                PatchReporter.reportDownloadResult(exception.getCode(), exception.getMessage());
                stopSelf();
            }
        });
        if (finish) {
            HotfixLogger.info("patch file has exists, md5 check ok, saved path=" + savePath + ", begin to load...");
            PatchReporter.reportDownloadResult(0, null);
            HotfixManagerImpl.getInstance2().loadPatch(savePath, md5);
        }
    }
}
