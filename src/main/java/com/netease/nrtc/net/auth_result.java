/*
 * Holds the login result, built by unflatten from a comma-separated list of key=value pairs;
 * toString gives a short form for logs that leaves out filePath.
 */
package com.netease.nrtc.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class auth_result {
    public int code;
    public String audioFileName;
    public String videoFileName;
    public String filePath;




    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("code:").append(code).append(",");
        sbuf.append("audio:").append(audioFileName).append(",");
        sbuf.append("video:").append(videoFileName).append(".");
        return sbuf.toString();
    }


    public static auth_result unflatten(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        // Each non-empty piece is split on '='; for example "code=0,filePath=" maps code to 0 and
        // filePath to a single space, because split drops the trailing empty value. A piece with
        // more than one '=' is skipped, and a repeated key keeps its last value.
        String[] values = info.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            String[] kv = value.split("=");
            if (kv.length == 2) {
                map.put(kv[0], kv[1]);
            } else if (kv.length == 1) {
                map.put(kv[0], " ");
            }
        }
        // Any non-zero number of keys is accepted, unknown names included; absent fields keep 0 or
        // null.
        if (map.size() <= 0) {
            return null;
        }
        auth_result result = new auth_result();
        if (map.containsKey("code")) {
            // The code value must be a decimal integer, or parseInt throws NumberFormatException.
            result.code = Integer.parseInt(map.get("code"));
        }
        if (map.containsKey("audioFileName")) {
            result.audioFileName = map.get("audioFileName");
        }
        if (map.containsKey("videoFileName")) {
            result.videoFileName = map.get("videoFileName");
        }
        if (map.containsKey("filePath")) {
            result.filePath = map.get("filePath");
        }
        return result;
    }



}
