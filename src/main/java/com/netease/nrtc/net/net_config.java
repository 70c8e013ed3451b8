/*
 * Carries the settings passed to Netlib.login. The caller fills the public fields directly, and
 * toLog renders a selection of them as log lines, which NetEngine.login writes after the login
 * call.
 */
package com.netease.nrtc.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class net_config {

    public static final int OS_ANDROID = 1;
    public static final int NET_TYPE_UNKNOWN = 0;
    public static final int NET_TYPE_3G = 1;
    public static final int NET_TYPE_WIFI = 2;
    /**
     * The net type codes are not contiguous: 3G is 1 and Wi-Fi 2, while 2G and 4G use 11 and 12.
     */
    public static final int NET_TYPE_2G = 11;
    public static final int NET_TYPE_4G = 12;

    public static final int ISP_TYPE_OTHERS = 255;


    public int os_type;
    public int client_type;
    public int net_type;
    public int isp_type;
    public String id;
    public String client_name;
    public String log_path;
    public String channel;

    public int checkproxy;
    public int checkp2p;
    public int checkstun;
    public int checkpull;

    public int voip_mode;
    public int audio_parameter;
    public int video_parameter;
    public int video_resolution;
    public int screen_resolution;
    public int bandwidth_threshold;
    public int packetloss_threshold;
    public int rtt_max_threshold;
    public int rtt_min_threshold;
    public int codec_rate_max_threshold;
    public int codec_rate_min_threshold;
    public int rate_up_weight;
    public int rate_down_weight;

    public boolean multi_user;
    public boolean support_audio_record;
    public boolean support_video_record;
    public boolean support_bypass_rtmp;
    public String bypass_rtmp_url;
    public boolean double_tunnel;
    public boolean bypass_is_host;
    public int encrypt_type;
    /**
     * Never written out by toLog, which prints a fixed mask in its place.
     */
    public byte[] encrypt_token;


    /**
     * turnip, proxyip, peer_client_type, os_type and screen_resolution reach login with the object
     * but are not logged.
     */
    public String turnip;
    public String proxyip;
    public int log_level;
    public int peer_client_type;
    public boolean use_net_proxy;
    public String net_proxy_scheme;
    public String net_proxy_address;
    public String net_proxy_username;
    /**
     * The proxy scheme, address and credentials are not included in toLog; only use_net_proxy is.
     */
    public String net_proxy_password;




    /**
     * Returns a raw List whose nine elements are all Strings, one per group of settings;
     * NetEngine.login iterates it as List<String>.
     */
    public List toLog() {
        List<String> val = new ArrayList<String>();
        val.add(new StringBuilder().append("netconfig[channel=").append(channel)
                .append(", client_name=").append(client_name)
                .append(", checkproxy=").append(checkproxy)
                .append(", checkp2p=").append(checkp2p)
                .append(", checkstun=").append(checkstun)
                .append(", checkpull=").append(checkpull).append("]")
                .toString());
        val.add(new StringBuilder().append("netconfig[log_level=").append(log_level)
                .append(", log_path=").append(log_path).append("]")
                .toString());
        val.add((new StringBuilder()).append("netconfig[video_parameter=").append(video_parameter)
                .append(", audio_parameter=").append(audio_parameter)
                .append(", video_resolution=").append(video_resolution)
                .append(", voip_mode=").append(voip_mode).append("]")
                .toString());
        // The token is masked with asterisks whatever its value or length, and only the encrypt
        // type is shown.
        val.add((new StringBuilder()).append("netconfig[encrypt_token=*****************")
                .append(", encrypt_type=").append(encrypt_type).append("]")
                .toString());
        val.add((new StringBuilder()).append("netconfig[bandwidth=").append(bandwidth_threshold)
                .append(", packetloss=").append(packetloss_threshold)
                .append(", codec_rate_max=").append(codec_rate_max_threshold)
                .append(", codec_rate_min=").append(codec_rate_min_threshold)
                .append(", rtt_max=").append(rtt_max_threshold)
                .append(", rtt_min=").append(rtt_min_threshold)
                .append(", rate_up=").append(rate_up_weight)
                .append(", rate_down=").append(rate_down_weight)
                .append("]")
                .toString());
        val.add((new StringBuilder()).append("netconfig[client_type=").append(client_type)
                .append(", net_type=").append(net_type).append(", multi_user=")
                .append(multi_user).append("]").toString());
        val.add(new StringBuilder().append("netconfig[isp=").append(isp_type)
                .append(",id=").append(id)
                .append(", audio_record=").append(support_audio_record)
                .append(", video_record=").append(support_video_record)
                .append(",dtunnel=").append(double_tunnel).append("]")
                .toString());
        val.add(new StringBuilder().append("netconfig[live_host=").append(bypass_is_host)
                .append(", support_live=").append(support_bypass_rtmp)
                .append(", live_url=").append("rel".equals("dev") ? bypass_rtmp_url : !TextUtils.isEmpty(bypass_rtmp_url))
                .append("]")
                .toString());
        val.add(new StringBuilder().append("netconfig[use_net_proxy=").append(use_net_proxy)
                .append("]").toString());
        return val;
    }



}
