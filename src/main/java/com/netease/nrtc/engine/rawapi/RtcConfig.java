/*
 * Plain mutable settings object passed to IRtcEngine.joinChannel, holding identity, channel, mode,
 * token and server lists at the top level, and optional audio, video and network tuning groups in
 * nested classes. Each optional group, and each object field inside those groups, starts as null,
 * so a caller fills only what it needs and the rest stays unset.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.List;

public class RtcConfig {
    public static class AudioOptionalParam {

        public static class BitrateWeight {
            public int up;
            public int down;
        }

        /**
         * One audio bitrate setting per network type, 2g, 3g, 4g and wifi, each with an operation
         * and a value.
         */
        public CodecBitrate bitrate_2g = null;
        public CodecBitrate bitrate_3g = null;
        public CodecBitrate bitrate_4g = null;
        public CodecBitrate bitrate_wifi = null;
        public BitrateWeight weight = null;
    }

    /**
     * Video bitrates are grouped by link type instead: cellular, wifi and ethernet.
     */
    public static class VideoOptionalParam {
        public CodecBitrate bitrateCellular = null;
        public CodecBitrate bitrateWifi = null;
        public CodecBitrate bitrateEthernet = null;
    }

    public static class NetOptionalParam {

        /**
         * A min and max pair, used once for each network type in rtt_2g through rtt_wifi below.
         */
        public static class RttRange {
            public int min;
            public int max;
        }

        public static class OtherThreshold {
            public int packet_loss_threshold;
            public int bandwidth_threshold;
        }

        /**
         * The int fields in these nested classes start at 0, but enable starts true, so a
         * P2PStatus or DTunnel created without setting it leaves its feature on.
         */
        public static class P2PStatus {
            public boolean enable = true;
        }
        
        public static class DTunnel {
           public boolean enable = true;
        }

        public RttRange rtt_2g = null;
        public RttRange rtt_3g = null;
        public RttRange rtt_4g = null;
        public RttRange rtt_wifi = null;
        public OtherThreshold threshold = null;
        public P2PStatus p2p = null;
        public DTunnel dTunnel = null;
        public NetworkProxy networkProxy = null;
    }
    
    /**
     * Proxy settings used by NetOptionalParam.networkProxy; SOCKS5 is the only value for scheme
     * defined here.
     */
    public static class NetworkProxy {
        public int port;
        public String host;
        public String userName;
        public String userPassword;
        public String scheme;
        
        public static final String SOCKS5 = "socks5";
    }

    public static class CodecBitrate {
        public int operation;
        public int value;
    }

    /**
     * 使用者ID
     */
    public long user_id;


    /**
     * 频道ID
     */
    public long channel;


    /**
     * 模式，语音或者视频
     *
     * @see RtcMode
     */
    public int rtc_type;

    /**
     * 使用者ID对应的token信息
     */
    public byte[] encrypt_token;

    /**
     * token加密算法类型
     */
    public int encrypt_type = 0;

    /**
     * 语音可选参数
     */
    public AudioOptionalParam audio_optional_param = null;

    /**
     * 视频可选参数
     */
    public VideoOptionalParam video_optional_param = null;

    /**
     * 网络状况可选参数
     */
    public NetOptionalParam net_optional_param = null;

    /**
     * proxy服务器列表
     */
    public List<String> proxy;

    /**
     * turn服务器列表
     */
    public List<List<String>> turn;
    
    public byte user_type;
    
    public byte peer_user_type;
}
