/*
 * Talks to the hotfix server and provides helpers used across the patch flow. As the
 * ResponseCallback of the patch-info request, an instance forwards good data to HotfixService. On
 * a failed request it ends the running check through HotfixSdk.finishCheck and stops the service.
 * The static report methods end the check where needed, then post a task to the main thread. That
 * task sends a step-0 (download) or step-1 (apply) statistics request, built from the app and
 * patch info kept in LocalDataStore. The rest are standalone utilities: directory creation,
 * conversion between Map/List trees and JSON, a Wi-Fi check and process-name lookup.
 */
package com.netease.nim.hotfix.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.HttpClient;
import com.netease.nim.hotfix.net.callback.ResponseCallback;
import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.net.param.RequestParams;
import com.netease.nim.hotfix.net.request.RequestFactory;
import com.netease.nim.hotfix.core.store.LocalDataStore;
import com.netease.nim.hotfix.core.model.PatchResponse;
import com.netease.nim.hotfix.core.model.PatchResult;
import com.netease.nim.hotfix.core.model.Response;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.PatchInfo;
import com.netease.nim.hotfix.sdk.ResponseCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补丁相关的api
 */
public class PatchApi implements ResponseCallback {
    /**
     * The service that receives the patch data and is stopped when the request fails.
     */
    private HotfixService hotfixService;

    PatchApi(HotfixService hotfixService) {
        this.hotfixService = hotfixService;
    }

    @Override
    public final void onSuccess(Object o) {
        // The request is sent with PatchResponse as its reply type, hence the cast.
        PatchResponse response = (PatchResponse) o;
        if (response.isSuccess()) {
            HotfixLogger.info("get patch info success, patch info=" + response.toString());
            // Unlike the failure branch, this branch neither finishes the check nor stops the
            // service.
            hotfixService.onPatchInfoReceived(response.data);
        } else {
            // A reply that arrived but reports failure ends the check with the server's own code
            // and message.
            HotfixLogger.error("get patch info failed!!! code=" + response.code + ", msg=" + response.msg + ", stop hotfix service!");
            HotfixSdk.finishCheck(response.code, response.msg);
            hotfixService.stopSelf();
        }
    }

    @Override
    public final void onFailure(ErrorResult errorResult) {
        HotfixLogger.error("get patch info failed!!! code=" + errorResult.getCode() + ", msg=" + errorResult.getMsg() + ", stop hotfix service!");
        // Transport-level failures end the check with the error result's code and message, just
        // like a server-side failure.
        HotfixSdk.finishCheck(errorResult.getCode(), errorResult.getMsg());
        hotfixService.stopSelf();
    }

    /**
     * Uses SDKOptions.hotfixServerAddress when it is non-empty, otherwise a built-in default;
     * getOptions supplies default options even before HotfixSdk.start.
     */
    private static String getHotfixServerAddress() {
        if (TextUtils.isEmpty(HotfixSdk.getOptions().hotfixServerAddress)) {
            return "https://hotfix.example/hotfix";
        } else {
            return HotfixSdk.getOptions().hotfixServerAddress;
        }
    }

    /**
     * 获取补丁信息
     */
    public static void requestPatchInfo(AppInfo appInfo, ResponseCallback callback) {
        // The fields describe the app, the device and the network. wifi is "1" only when the
        // active network is Wi-Fi, and sdkVer carries the Android API level.
        RequestParams headerSet = new RequestParams();
        headerSet.put("appKey", appInfo.getAppKey());
        headerSet.put("appVer", appInfo.getAppVer());
        headerSet.put("sdkVer", String.valueOf(Build.VERSION.SDK_INT));
        headerSet.put("account", appInfo.getAccount());
        headerSet.put("brand", Build.BRAND);
        headerSet.put("model", Build.MODEL);
        headerSet.put("wifi", isWifiConnected(TinkerPatchManager.getInstance().getContext()) ? "1" : "0");
        headerSet.put("deviceId", LocalDataStore.getDeviceId());
        // The feature map is sent as one JSON string, and only when it has entries.
        if (appInfo.getFeature() != null && !appInfo.getFeature().isEmpty()) {
            headerSet.put("feature", new JSONObject(appInfo.getFeature()).toString());
        }

        // Posted to the base address plus "/patch/get", with PatchResponse passed as the reply
        // type alongside callback.
        HttpClient.execute(RequestFactory.buildPostRequest(getHotfixServerAddress() + "/patch/get", headerSet),
                new HotfixLogger(callback, PatchResponse.class));
    }

    /**
     * 补丁下载结果上报
     */
    static void reportDownload(int resultCode, String msg, ResponseCallback callback) {
        reportStat(0, resultCode, msg, callback);
    }

    /**
     * 补丁应用结果上报
     */
    static void reportPatchApply(int resultCode, String msg, ResponseCallback callback) {
        reportStat(1, resultCode, msg, callback);
    }

    /**
     * 补丁结果上报
     *
     * @param step     0-download，1-apply
     * @param code     0-success
     * @param desc     错误信息
     * @param callback 回调
     */
    private static void reportStat(int step, int code, String desc, ResponseCallback callback) {
        // appInfo is saved by TinkerPatchManager.checkUpdate. If either record is missing, the
        // report is dropped with a log and callback is never called.
        AppInfo appInfo = LocalDataStore.getAppInfo();
        PatchInfo patchInfo = LocalDataStore.getPatchInfo();
        if (appInfo == null) {
            HotfixLogger.error("can not report, as appInfo null");
            return;
        }
        if (patchInfo == null) {
            HotfixLogger.error("can not report, as patchInfo null");
            return;
        }

        RequestParams headerSet = new RequestParams();
        headerSet.put("appKey", appInfo.getAppKey());
        // The app version reported here is the patch's, not the one in appInfo.
        headerSet.put("appVer", patchInfo.appVer);
        headerSet.put("patchVer", patchInfo.patchVer);
        // 0 marks a download result and 1 an apply result, as passed by reportDownload and
        // reportPatchApply.
        headerSet.put("step", String.valueOf(step));
        headerSet.put("deviceId", LocalDataStore.getDeviceId());
        headerSet.put("brand", Build.BRAND);
        headerSet.put("model", Build.MODEL);
        headerSet.put("sdkVer", String.valueOf(Build.VERSION.SDK_INT));
        headerSet.put("account", appInfo.getAccount());
        headerSet.put("patchSdkVer", "1.1.3");
        headerSet.put("code", String.valueOf(code));
        headerSet.put("desc", desc);
        if (appInfo.getFeature() != null && !appInfo.getFeature().isEmpty()) {
            headerSet.put("feature", new JSONObject(appInfo.getFeature()).toString());
        }

        // Posted to the base address plus "/stat/report", with the plain Response as the reply
        // type.
        HttpClient.execute(RequestFactory.buildPostRequest(getHotfixServerAddress() + "/stat/report", headerSet),
                new HotfixLogger(callback, Response.class));
    }

    /**
     * 统计补丁下载结果，0-success
     *
     * @param errorCode 失败码
     * @param err       失败原因
     */
    static void reportDownloadResult(int errorCode, String err) {
        // Only a failed download ends the check here. On success PatchDownloadCallback goes on to
        // load the patch, so the check stays open for the apply result.
        if (errorCode != 0) {
            HotfixSdk.finishCheck(errorCode, err);
        }

        // 上报
        HotfixLogger.debug("report download result, code=" + errorCode + ", msg=" + err);
        // The report itself runs on the main thread through ReportDownloadTask; before
        // HotfixSdk.start there is no handler and nothing is reported.
        Handler handler = HotfixSdk.getMainHandler();
        if (handler != null) {
            handler.post(new ReportDownloadTask(errorCode, err));
        }
    }

    /**
     * 统计补丁应用结果，0-success
     *
     * @param errorCode 错误码
     * @param err       错误原因
     */
    public static void reportPatchApplyResult(int errorCode, String err) {
        // 补丁已应用过，视为成功
        if (errorCode == ResponseCode.PATCH_CHECK_PATCH_ALREADY_APPLY) {
            HotfixLogger.info("patch has already applied, return success");
            // The check result and the report below then both see code 0 and a null message.
            errorCode = 0;
            err = null;
        }

        // Unlike downloads, every apply result ends the check, success included.
        HotfixSdk.finishCheck(errorCode, err);

        // 上报
        HotfixLogger.debug("report patch apply result, code=" + errorCode + ", msg=" + err);
        Handler handler = HotfixSdk.getMainHandler();
        if (handler != null) {
            handler.post(new ReportPatchApplyTask(errorCode, err));
        }
    }

    public static void saveResult(int code, String msg) {
        // Records the code, the message and the current time in milliseconds in LocalDataStore.
        PatchResult patchResult = new PatchResult();
        patchResult.code = code;
        patchResult.msg = msg;
        patchResult.time = System.currentTimeMillis();
        LocalDataStore.savePatchResult(patchResult);
    }

    /**
     * Only the parent directory is created: mkdir when the grandparent exists, mkdirs otherwise.
     * The file itself is returned uncreated, and a path with no parent comes back at once.
     */
    public static File ensureFile(String filePath, boolean directory) {
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return file;
        }

        if (!parentFile.exists()) {
            File grandParent = parentFile.getParentFile();
            if (grandParent != null && grandParent.exists()) {
                parentFile.mkdir();
            } else {
                parentFile.mkdirs();
            }
        }

        file.exists();
        return file;
    }

    /**
     * Returns true if the path already exists, otherwise whether creating it worked; mkdir
     * suffices when the parent exists, and mkdirs builds the whole chain.
     */
    public static boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists()) {
            return true;
        }

        File parentFile = dir.getParentFile();
        if (parentFile != null && parentFile.exists()) {
            return dir.mkdir();
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * Returns null for an empty map or when conversion throws; for example {a=[1, {b=2}]} becomes
     * {"a":[1,{"b":2}]}.
     */
    public static String toJsonString(Map map) {
        String jsonString = null;
        if (!map.isEmpty()) {
            try {
                JSONObject jsonObject = mapToJson(map);
                jsonString = jsonObject.toString();
            } catch (Exception e) {
                HotfixLogger.debug("getJsonStringFromMap exception =" + e.getMessage());
            }
        }
        return jsonString;
    }

    private static JSONObject mapToJson(Map map) throws JSONException {
        if (map == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // Keys go through String.valueOf, so non-string keys are stored as their text form.
        for (Map.Entry<String, Object> entry : (Set<Map.Entry>) map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof List) {
                jsonObject.put(key, listToJsonArray((List) value));
            } else if (value instanceof Map) {
                jsonObject.put(key, mapToJson((Map) value));
            } else if (value instanceof JSONObject) {
                // JSONObject and JSONArray values are turned into a Map or List and then back, so
                // the result holds a newly built JSON copy.
                Map map1 = jsonToMap((JSONObject) value);
                jsonObject.put(key, mapToJson(map1));
            } else if (value instanceof JSONArray) {
                List list = jsonArrayToList((JSONArray) value);
                jsonObject.put(key, listToJsonArray(list));
            } else {
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    private static JSONArray listToJsonArray(List list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        // Unlike mapToJson, JSON values inside a list are put in as they are rather than rebuilt.
        for (Object value : list) {
            if (value instanceof List) {
                jsonArray.put(listToJsonArray((List) value));
            } else if (value instanceof Map) {
                jsonArray.put(mapToJson((Map) value));
            } else {
                jsonArray.put(value);
            }
        }
        return jsonArray;
    }

    /**
     * Returns null for null or empty input. Text that is not a JSON object comes back wrapped as a
     * one-entry map, so "abc" gives {ext=abc}.
     */
    public static Map jsonStringToMap(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        Map map = null;
        try {
            JSONObject jsonObj = parseJson(jsonString);
            map = jsonToMap(jsonObj);
        } catch (JSONException e) {
            HotfixLogger.debug("getMapFromJsonString exception =" + e.getMessage());
        } finally {
            // parseJson yields null for bad input and jsonToMap then returns null, so this
            // fallback, not the catch, handles malformed text.
            if (map == null) {
                map = new HashMap<String, String>(1);
                map.put("ext", jsonString);
            }
        }
        return map;
    }

    private static Map jsonToMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map map = new HashMap(json.length());
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // JSON null values stay as JSONObject.NULL, while nested objects and arrays become Map
            // and List.
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List list = jsonArrayToList((JSONArray) value);
                map.put(key, list);
            } else if (value instanceof JSONObject) {
                Map map1 = jsonToMap((JSONObject) value);
                map.put(key, map1);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    private static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }

        List list = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                List list1 = jsonArrayToList((JSONArray) value);
                list.add(list1);
            } else if (value instanceof JSONObject) {
                Map map = jsonToMap((JSONObject) value);
                list.add(map);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Returns null instead of throwing when content is not a valid JSON object.
     */
    public static JSONObject parseJson(String content) {
        JSONObject config = null;
        try {
            config = new JSONObject(content);
        } catch (JSONException e) {

        }
        return config;
    }

    /**
     * 检测WIFI是否已连接
     */
    public static boolean isWifiConnected(Context context) {
        // True only when the active network is Wi-Fi; no active network, a non-Wi-Fi type or any
        // Throwable, such as a missing permission, gives false.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null)
                return false;
            if (info.getType() != ConnectivityManager.TYPE_WIFI)
                return false;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取当前进程名
     */
    public static String getProcessName(Context context) {
        // The /proc read is tried first; ActivityManager is asked only when that read fails and
        // returns null.
        String processName = getProcessNameFromCmdline();
        if (processName == null) {
            processName = getProcessNameFromActivityManager(context);
        }
        return processName;
    }

    private static String getProcessNameFromCmdline() {
        BufferedReader reader = null;
        String processName;
        try {
            int pid = android.os.Process.myPid();
            String path = "/proc/" + pid + "/cmdline";
            // ISO-8859-1 maps each byte to one char. The loop stops at the first NUL (read returns
            // 0) or at end of file (-1), so only the first NUL-separated entry, the process name,
            // is kept.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "iso-8859-1"));
            int c;
            StringBuilder processNameBuilder = new StringBuilder();
            while ((c = reader.read()) > 0) {
                processNameBuilder.append((char) c);
            }
            processName = processNameBuilder.toString();
        } catch (Exception e) {
            processName = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return processName;
    }

    private static String getProcessNameFromActivityManager(Context context) {
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Polls the running-process list every 100 ms until an entry for this pid with a non-empty
        // name turns up; the loop has no other way out.
        do {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
            if (processInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
                    if (appProcess.pid == android.os.Process.myPid()) {
                        processName = appProcess.processName;
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(processName)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }

        } while (true);

        return processName;
    }
}
