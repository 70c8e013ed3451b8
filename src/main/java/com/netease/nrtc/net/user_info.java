/*
 * Describes a user who joined, parsed by unflatten from the string given to the user-join
 * callback; toString is for logs.
 */
package com.netease.nrtc.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class user_info {
    public int net_version; //  网络协议版本
    public int join_type;   // 加入时的类型

    public static user_info unflatten(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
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
        // Exactly two distinct keys are needed: "net_version=3,join_type=1" fills both fields,
        // while "net_version=3" alone or any third key gives null. Two keys with other names still
        // produce an object with both fields 0.
        if (map.size() != 2) {
            return null;
        }
        user_info result = new user_info();
        if (map.containsKey("net_version")) {
            // Values must be decimal integers, or parseInt throws NumberFormatException.
            result.net_version = Integer.parseInt(map.get("net_version"));
        }
        if (map.containsKey("join_type")) {
            result.join_type = Integer.parseInt(map.get("join_type"));
        }
        return result;
    }




    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("user info[net ver:").append(net_version).append(", joint type:")
                .append(join_type).append("]");
        return sbuf.toString();
    }
}
