package com.netease.nim.hotfix.sdk;

import android.text.TextUtils;

import java.io.Serializable;

public class PatchInfo implements Serializable {

    public String appVer;   // 所属APP版本
    public String patchVer; // 补丁版本
    /**
     * Transient fields are lost in Java serialization. A deserialized copy keeps only appVer and
     * patchVer, with url, md5 and desc null and fileSize 0.
     */
    public transient String url;     // 补丁包下载地址
    public transient String md5;     // 补丁包MD5
    public transient String desc;    // 补丁描述
    public transient int fileSize;   // 补丁包大小

    @Override
    public String toString() {
        return "PatchInfo{" +
                "appVer='" + appVer + '\'' +
                ", patchVer='" + patchVer + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", desc='" + desc + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }

    /**
     * Leaves out url and md5.
     */
    public String toSimpleString() {
        return "PatchInfo{" +
                "appVer='" + appVer + '\'' +
                ", patchVer='" + patchVer + '\'' +
                ", desc='" + desc + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }

    public String toKey() {
        // md5 must be non-null with at least 8 characters, or this throws. Example: "1.0", "2",
        // md5 "abcdef0123..." give "patch_1.0_2_abcdef01".
        return "patch_" + appVer + "_" + patchVer + "_" + md5.substring(0, 8);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(appVer)
                && !TextUtils.isEmpty(patchVer)
                && !TextUtils.isEmpty(url)
                && fileSize > 0;
    }
}
