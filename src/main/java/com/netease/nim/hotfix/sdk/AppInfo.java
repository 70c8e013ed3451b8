/*
 * Carries the app key, app version, optional account and optional feature map passed into the SDK,
 * and defines its own Java serialization. writeObject and readObject handle the fields in one
 * fixed order: three strings, then the feature map as a single JSON string or null. The two
 * methods must therefore change together. The map goes through PatchApi's JSON conversion in both
 * directions.
 */
package com.netease.nim.hotfix.sdk;

import android.text.TextUtils;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.core.PatchApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 使用SDK时传递
 */

public class AppInfo implements Serializable {

    /**
     * App Key
     */
    private String appKey;

    /**
     * App Version
     */
    private String appVer;

    /**
     * 账号
     */
    private String account;

    /**
     * 自定义特征
     */
    private Map feature;

    /**
     * Only the two fields checked by isValid are set here; account and feature stay null until
     * their setters run.
     */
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

    public Map getFeature() {
        return feature;
    }

    public void setFeature(Map feature) {
        this.feature = feature;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppInfo{");
        sb.append("appKey='").append(appKey).append('\'');
        sb.append(", appVer='").append(appVer).append('\'');
        sb.append(", feature=").append(feature);
        sb.append(", account='").append(account).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * 检查是否有效
     */
    public boolean isValid() {
        // Account and feature are optional; a non-empty key and a non-empty version are enough to
        // make the object valid.
        return !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appVer);
    }

    // --------------------- Serializable -------------------------------------

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(appKey);
        out.writeObject(appVer);
        out.writeObject(account);
        try {
            // A null or empty map is written as a null string, and readObject then leaves feature
            // null, so an empty map comes back as null.
            if (feature == null || feature.isEmpty()) {
                out.writeObject(null);
                return;
            } else {
                // Copies the entries into a HashMap, so the JSON conversion sees a plain HashMap
                // whatever Map implementation was set.
                Map map = new HashMap();
                Set<Map.Entry> entrySet = feature.entrySet();
                for (Map.Entry entry : entrySet) {
                    map.put(entry.getKey(), entry.getValue());
                }
                out.writeObject(PatchApi.toJsonString(map));
                return;
            }
        } catch (Throwable e) {
            // Failures in the JSON step are logged rather than thrown, so the three strings
            // already written are kept.
            HotfixLogger.errorWithCause("AppInfo write to Parcel error", e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.appKey = (String) in.readObject();
        this.appVer = (String) in.readObject();
        this.account = (String) in.readObject();
        try {
            String s = (String) in.readObject();
            if (!TextUtils.isEmpty(s)) {
                Map map = PatchApi.jsonStringToMap(s);
                if (map != null) {
                    this.feature = new HashMap(map.size());
                    Set<Map.Entry> entrySet = map.entrySet();
                    for (Map.Entry entry : entrySet) {
                        // Every value is stored as text through String.valueOf, so a non-string
                        // value such as an Integer 3 becomes "3".
                        feature.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        } catch (Throwable e) {
            HotfixLogger.errorWithCause("build AppInfo from Parcel error", e);
        }
    }
}
