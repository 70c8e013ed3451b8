/*
 * Builds and sends the hotfix SDK's HTTP calls: a POST asking the server for the newest patch, a
 * GET that downloads the patch file and resumes a partial one, and POSTs that report download or
 * apply outcomes. Each call collects form fields into RequestParams and picks a URL under the
 * server base taken from the SDK options. It then hands the request to HttpClient with a
 * RequestHolder that names the callback and either the response class or the target file. Reports
 * read the app and patch info saved in PatchStore, and are dropped with only a log line when
 * either is missing.
 */
package com.netease.nim.hotfix.core;

import android.os.Build;
import android.text.TextUtils;

import com.netease.nim.hotfix.core.model.PatchResponse;
import com.netease.nim.hotfix.core.model.Response;
import com.netease.nim.hotfix.core.storage.DeviceIdStore;
import com.netease.nim.hotfix.core.storage.PatchStore;
import com.netease.nim.hotfix.http.HttpClient;
import com.netease.nim.hotfix.http.callback.ProgressCallback;
import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.http.callback.ResultCallback;
import com.netease.nim.hotfix.http.request.RequestFactory;
import com.netease.nim.hotfix.net.param.RequestParams;
import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

import org.json.JSONObject;

public class HotfixApi {

    /**
     * Falls back to the built-in base address when the options carry a null or empty one.
     * getOptions returns SDKOptions.DEFAULT before init, so this works at any time.
     */
    private static String getServerAddress() {
        return TextUtils.isEmpty(HotfixManager.getOptions().hotfixServerAddress)
                ? "https://patch.example/hotfix" : HotfixManager.getOptions().hotfixServerAddress;
    }

    private static String getPatchUrl() {
        return getServerAddress() + "/patch/get";
    }

    private static String getReportUrl() {
        return getServerAddress() + "/patch/report";
    }

    /**
     * Returns at once. The server reply arrives later through callback, parsed as a PatchResponse,
     * or as an error.
     */
    public static void fetchPatchInfo(AppInfo appInfo, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("appKey", appInfo.getAppKey());
        params.put("appVer", appInfo.getAppVer());
        params.put("sdkVer", String.valueOf(Build.VERSION.SDK_INT));
        params.put("account", appInfo.getAccount());
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        // Sent as "1" or "0". The context comes from HotfixManagerImpl and is null until
        // installTinker has stored an ApplicationLike.
        params.put("wifi", PatchApi.isWifiConnected(HotfixManagerImpl.getInstance().getContext()) ? "1" : "0");
        params.put("deviceId", DeviceIdStore.getDeviceId());
        // The feature map goes out as a single JSON string field, and only when it has entries.
        if (appInfo.getFeature() != null && !appInfo.getFeature().isEmpty()) {
            params.put("feature", new JSONObject(appInfo.getFeature()).toString());
        }
        HttpClient.enqueueJson(RequestFactory.buildPostRequest(getPatchUrl(), params),
                new RequestHolder(callback, PatchResponse.class));
    }

    /**
     * Returns true only when a complete file with a matching MD5 is already at patchFilePath.
     * False means a download was queued, and its outcome comes through callback rather than
     * through this return value.
     */
    static boolean downloadPatch(String url, String patchFilePath, int fileSize, String md5, ProgressCallback callback) {
        long offset = 0;
        File patchFile = new File(patchFilePath);
        RequestParams params = new RequestParams();
        if (patchFile.exists()) {
            // A partial file resumes from its current length. For example, fileSize 1000 with 400
            // bytes on disk gives offset 400 and the value bytes=400-999.
            if (patchFile.length() < fileSize) {
                offset = patchFile.length();
                params.put("RANGE", "bytes=" + offset + "-" + (fileSize - 1)); // 已下载多少，继续下载
            } else {
                // A file at least fileSize long is verified by MD5. On a mismatch it is deleted,
                // so the request below carries no range and downloads from byte 0.
                String localFileMd5 = SharePatchFileUtil.getMD5(patchFile);
                if (md5.equals(localFileMd5)) {
                    return true;
                } else {
                    patchFile.delete();
                    HotfixLogger.info("delete old patch file, path=" + patchFile.getAbsolutePath());
                }
            }
        }
        HttpClient.enqueueDownload(RequestFactory.buildGetRequest(url, null, params),
                new RequestHolder(callback, patchFilePath));
        return false;
    }

    /**
     * Sends step 0 in the report.
     */
    static void reportDownload(int code, String msg, ResultCallback callback) {
        report(0, code, msg, callback);
    }

    /**
     * Sends step 1 in the report.
     */
    static void reportApply(int code, String msg, ResultCallback callback) {
        report(1, code, msg, callback);
    }

    /**
     * The action value is sent as the "step" field. appVer comes from the stored patch info, not
     * from the app info.
     */
    private static void report(int action, int code, String msg, ResultCallback callback) {
        AppInfo appInfo = PatchStore.getAppInfo();
        PatchInfo patchInfo = PatchStore.getPatchInfo();
        if (appInfo == null) {
            HotfixLogger.error("can not report, as appInfo null");
            return;
        }
        if (patchInfo == null) {
            HotfixLogger.error("can not report, as patchInfo null");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("appKey", appInfo.getAppKey());
        params.put("appVer", patchInfo.appVer);
        params.put("patchVer", patchInfo.patchVer);
        params.put("step", String.valueOf(action));
        params.put("deviceId", DeviceIdStore.getDeviceId());
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("sdkVer", String.valueOf(Build.VERSION.SDK_INT));
        params.put("account", appInfo.getAccount());
        params.put("patchSdkVer", "1.1.2");
        params.put("code", String.valueOf(code));
        params.put("desc", msg);
        if (appInfo.getFeature() != null && !appInfo.getFeature().isEmpty()) {
            params.put("feature", new JSONObject(appInfo.getFeature()).toString());
        }
        HttpClient.enqueueJson(RequestFactory.buildPostRequest(getReportUrl(), params),
                new RequestHolder(callback, Response.class));
    }
}
