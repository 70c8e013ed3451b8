/*
 * Holds the session parameters reported by the connected callback, parsed by unflatten from a
 * comma-separated key=value string. toString abbreviates each field for logs.
 */
package com.netease.nrtc.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class rtc_parameter {
    public int video_parameter;
    public int audio_parameter;
    public int video_resolution;
    public int voip_mode;
    public long clientid;
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_net_type;
    public int other_screen_resolution;
    public int other_os_type;



    public static rtc_parameter unflatten(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        // Pieces split on '=' as in auth_result: a key with an empty or missing value maps to a
        // single space, a piece with several '=' is dropped, and a repeated key keeps its last
        // value.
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
        // Exactly ten distinct keys are required, matching the ten fields, but the names are not
        // checked: ten keys with one unknown name still pass and leave the matching field at 0.
        // Nine keys, or ten plus an extra, give null.
        if (map.size() != 10) {
            return null;
        }
        rtc_parameter result = new rtc_parameter();
        if (map.containsKey("video_parameter")) {
            // Each present value must be a decimal number, or parseInt throws
            // NumberFormatException; a key mapped to the placeholder space therefore throws here.
            result.video_parameter = Integer.parseInt(map.get("video_parameter"));
        }
        if (map.containsKey("audio_parameter")) {
            result.audio_parameter = Integer.parseInt(map.get("audio_parameter"));
        }
        if (map.containsKey("video_resolution")) {
            result.video_resolution = Integer.parseInt(map.get("video_resolution"));
        }
        if (map.containsKey("voip_mode")) {
            result.voip_mode = Integer.parseInt(map.get("voip_mode"));
        }
        if (map.containsKey("clientid")) {
            // clientid is parsed as a long, the only 64-bit field.
            result.clientid = Long.parseLong(map.get("clientid"));
        }
        if (map.containsKey("my_protocal_version")) {
            result.my_protocal_version = Integer.parseInt(map.get("my_protocal_version"));
        }
        if (map.containsKey("other_protocal_version")) {
            result.other_protocal_version = Integer.parseInt(map.get("other_protocal_version"));
        }
        if (map.containsKey("other_net_type")) {
            result.other_net_type = Integer.parseInt(map.get("other_net_type"));
        }
        if (map.containsKey("other_os_type")) {
            result.other_os_type = Integer.parseInt(map.get("other_os_type"));
        }
        if (map.containsKey("other_screen_resolution")) {
            result.other_screen_resolution = Integer.parseInt(map.get("other_screen_resolution"));
        }
        return result;
    }



    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        // Labels are abbreviated, for example vc for video_parameter and o_ver for
        // other_protocal_version.
        sbuf.append("rtc_info->{vc=").append(video_parameter).append(", ac=")
                .append(audio_parameter).append(", vr=")
                .append(video_resolution).append(", vm=")
                .append(voip_mode).append(", id=")
                .append(clientid).append(", ver=")
                .append(my_protocal_version).append(", o_ver=")
                .append(other_protocal_version).append(", o_net=")
                .append(other_net_type).append(", o_screen=")
                .append(other_screen_resolution).append(", o_os=")
                .append(other_os_type).append('}');
        return sbuf.toString();
    }
}
