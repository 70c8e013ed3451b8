package com.netease.nim.hotfix.sdk;

import android.text.TextUtils;

import com.netease.nim.hotfix.logging.HotfixLogger;
import com.netease.nim.hotfix.util.MapJsonConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppInfo implements Serializable {

    private String appKey;              // APP key
    private String appVer;              // APP版本
    private String account;             // 用户身份唯一ID
    private Map<String, String> feature;// 用于区分APP细分版本的差异信息

    public AppInfo(String appKey, String appVer) {
        this.appKey = appKey;
        this.appVer = appVer;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getAccount() {
        return account;
    }

    public Map<String, String> getFeature() {
        return feature;
    }

    public void setFeature(Map<String, String> feature) {
        this.feature = feature;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "appKey='" + appKey + '\'' +
                ", appVer='" + appVer + '\'' +
                ", feature=" + feature +
                ", account='" + account + '\'' +
                '}';
    }

    /**
     * Only appKey and appVer are required. account and feature may be null.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appVer));
    }

    /**
     * Writes exactly four objects in a fixed order: appKey, appVer, account, then feature as a
     * JSON string or null. readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(appKey);
        out.writeObject(appVer);
        out.writeObject(account);

        try {
            // An empty feature map is written as null, so after deserialization it comes back as
            // null, not as an empty map.
            if (feature == null || feature.isEmpty()) {
                out.writeObject(null);
            } else {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, String> entry : feature.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                String json = MapJsonConverter.toJsonString(map);
                out.writeObject(json);
            }
        } catch (Throwable e) {
            HotfixLogger.error("AppInfo write to Parcel error", e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        appKey = (String) in.readObject();
        appVer = (String) in.readObject();
        account = (String) in.readObject();

        // Any failure while restoring feature is logged and leaves feature null. The three strings
        // read above are kept.
        try {
            String json = (String) in.readObject();
            if (!TextUtils.isEmpty(json)) {
                Map map = MapJsonConverter.toMap(json);
                if (map != null) {
                    feature = new HashMap<>(map.size());
                    // Every JSON value is turned into a string with String.valueOf, so 3 becomes
                    // "3" and a JSON null becomes "null".
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        ((Map) feature).put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        } catch (Throwable e) {
            HotfixLogger.error("build AppInfo from Parcel error", e);
        }
    }
}
