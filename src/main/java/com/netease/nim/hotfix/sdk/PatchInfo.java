/*
 * Holds patch metadata returned by the server, with toKey deriving an identifier and isValid
 * checking that the patch is usable. Only appVer and patchVer survive Java serialization, because
 * url, md5, desc and fileSize are transient.
 */
package com.netease.nim.hotfix.sdk;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 从服务器获取的补丁信息
 */

public class PatchInfo implements Serializable {

    /**
     * 应用程序的版本
     */
    public String appVer;

    /**
     * patch版本
     */
    public String patchVer;

    /**
     * patch下载路径
     */
    public transient String url;

    /**
     * patch文件md5
     */
    public transient String md5;

    /**
     * 补丁描述
     */
    public transient String desc;

    /**
     * patch文件大小
     */
    public transient int fileSize;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PatchInfo{");
        sb.append("appVer='").append(appVer).append('\'');
        sb.append(", patchVer='").append(patchVer).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", md5='").append(md5).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Same output as toString, but without url and md5.
     */
    public String toSimpleString() {
        final StringBuilder sb = new StringBuilder("PatchInfo{");
        sb.append("appVer='").append(appVer).append('\'');
        sb.append(", patchVer='").append(patchVer).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 生成Key patch_1.0.0_2_xxxxxxxx
     */
    public String toKey() {
        // Needs a non-null md5 of at least 8 characters, which isValid does not check; for appVer
        // "1.0.0", patchVer "2" and md5 "0123abcd99" the key is "patch_1.0.0_2_0123abcd".
        return "patch" + "_" + appVer + "_" + patchVer + "_" + md5.substring(0, 8);
    }

    /**
     * 检查是否有效
     */
    public boolean isValid() {
        // A deserialized copy fails this check, since url comes back null and fileSize comes back
        // 0.
        return !TextUtils.isEmpty(appVer) && !TextUtils.isEmpty(patchVer) &&
                !TextUtils.isEmpty(url) && fileSize > 0;
    }
}
