/*
 * Groups the int codes exchanged through NRtc and NRtcCallback: error stages and codes, user quit
 * types, live results, roles, network quality, connection types, video quality, call modes, device
 * events, audio outputs and scaling types.
 */
package com.netease.nrtc.sdk;

public interface NRtcConstants {

    /**
     * The three stages match the reserve, join and local groups in ErrorCode below.
     */
    interface ErrorEvent {
        int EVENT_RESERVE = 1; /** 预约 */
        int EVENT_JOIN = 2; /** 加入频道 */
        int EVENT_LOCAL = 3; /** 本地 */
    }
    
    /** 用户退出类型 */
    interface UserQuitType {
        int NORMAL = 0;
        int TIMEOUT = -1;
    }
    
    /** 直播状态码 */
    interface LiveCode {
        /**
         * 200, 404 and 408 reuse HTTP status numbers; start results use 201 to 205 and the stop
         * result uses 250.
         */
        int LIVE_COMMON_OK = 200;

        int LIVE_COMMON_SERVER_NO_RESPONSE = 404;

        int LIVE_COMMON_TIME_OUT = 408;

        int LIVE_START_ALREADY_ON = 201; /** 已经开启  */

        int LIVE_START_EXCEED_MAX = 202; /** 当前频道直播路数超过上限  */
        
        int LIVE_START_HOST_FIRST = 203; /** 当前频道还无人进行直播，主播必须先开始直播  */

        int LIVE_START_SERVER_ERROR = 204;

        int LIVE_START_UNKNOWN_ERROR = 205;

        int LIVE_STOP_ALREADY_OFF = 250; /** 已经关闭 */

    }

    /**
     * Codes from every group share one int space (1xx join, 4xx parameter and auth, 6xx reserve,
     * 11xxx local), so a new code must not reuse any value here.
     */
    interface ErrorCode {


        // 预约错误 start
        int RESERVE_ERROR_INVALID_PARAMETER = 414; /** 参数错误  */

        int RESERVE_ERROR_MORE_THAN_TWO_USER= 600; /** 频道内人数已达2人，不能进行切换 */

        int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601; /** 预约 服务器出现异常，例如超时或空间不够用了等等，客户端需要告警 */

        // 预约错误 end


        // join 相关 start
        int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101; /** 连接服务器超时  */

        int JOIN_ERROR_MODE_INCORRECT = 102; /**  高级模式接入，通话接入无效 */

        int JOIN_ERROR_LIVE_MODE_INCORRECT = 103; /** 主播接入时，语音模式无效 */

        int JOIN_ERROR_LIVE_USER_LIMIT = 104; /** 聊天室/直播中观众数达到上限 */
        
        int JOIN_ERROR_LIVE_HOST_LIMIT = 105; /** 当前频道直播路数超限 */
        
        int JOIN_ERROR_LIVE_HOST_INVALID = 106; /** 已经有人在直播，不能再直播 */
        
        int JOIN_ERROR_INVALID_CHANNEL = 417; /** 通话模式下，频道内容数达到上限 */

        int JOIN_ERROR_INVALID_PARAMS = 400; /** 参数错误  */
        
        int JOIN_ERROR_AUTH_FAILED = 401; /** 鉴权失败  */

        // join 相关 end


        // 本地错误 start
        int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001; /** 网络连接断了  */

        int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002; /** 自己版本太低  */

        int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003; /** 对方版本太低  */
        // 本地错误 end
    }

    interface UserRole {
        /**
         * These are the same 0 and 1 values that KEY_SESSION_MULTI_MODE_USER_ROLE documents for a
         * normal user and a spectator.
         */
        int NORMAL = 0;
        int AUDIENCE = 1;
    }

    /**
     * Ordered so values can be compared numerically: a larger value is always worse.
     */
    interface NetworkQuality {
        /** 非常好 */
        int EXCELLENT = 0;
        /**  良好 */
        int GOOD = 1;
        /**  较差 */
        int POOR = 2;
        /**  非常差 */
        int BAD = 3;
    }

    /**
     * Not ordered by speed: 4G is 30, 3G is 40 and 2G is 50, so compare these only for equality.
     */
    interface ConnectionType {
        int CONNECTION_UNKNOWN = 0;
        int CONNECTION_ETHERNET = 10;
        int CONNECTION_WIFI = 20;
        int CONNECTION_2G = 50;
        int CONNECTION_3G = 40;
        int CONNECTION_4G = 30;
        int CONNECTION_BLUETOOTH = 60;
        int CONNECTION_NONE = 70;
    }

    /**
     * Values 1 to 5 rise with image quality; 0 leaves the choice to the default.
     */
    interface VideoQuality {
        /** Default ImageQuality */
        int QUALITY_DEFAULT = 0;
        /** Low ImageQuality */
        int QUALITY_LOW = 1;
        /**  Medium ImageQuality  */
        int QUALITY_MEDIUM = 2;
        /** High ImageQuality */
        int QUALITY_HIGH = 3;
        /** HD480P Quality */
        int QUALITY_480P = 4;
        /**  HD720P Quality  */
        int QUALITY_720P = 5;
     }

    /**
     * Starts at 1, so 0 is not a valid mode.
     */
    interface RtcMode {
        /** 语音模式  */
       int AUDIO = 1;
        /** 视频模式 */
       int VIDEO = 2;
    }
    
    /** 设备事情定义 */
    interface DeviceEvent {
        /**
         * Camera events use 1xxx and microphone events use 3xxx, with the same last digit for the
         * same step: 1 opening, 2 open error, 3 frozen, 4 closed, 5 opened. Camera switch results
         * use 1110 and 1111.
         */
        int VIDEO_CAMERA_OPENING = 1001; /** 开始打开 */
        int VIDEO_CAMERA_OPEN_ERROR = 1002; /** 打开失败 */
        int VIDEO_CAMERA_RUNNING_FREEZED = 1003; /** 卡死 */
        int VIDEO_CAMERA_CLOSED = 1004; /**  关闭 */
        int VIDEO_CAMERA_OPENED = 1005; /**  打开 */
        int VIDEO_CAMERA_SWITCH_OK= 1110; /**  切换OK */
        int VIDEO_CAMERA_SWITCH_ERROR= 1111; /**  切换ERROR */
        
        int AUDIO_RECORDER_OPENING = 3001; /** MIC开始打开 */
        int AUDIO_RECORDER_OPEN_ERROR = 3002; /** MIC打开错误 */
        int AUDIO_RECORDER_RUNNING_FREEZED = 3003; /**  MIC卡死 */
        int AUDIO_RECORDER_CLOSED = 3004; /** MIC关闭 */
        int AUDIO_RECORDER_OPENED = 3005; /** MIC打开 */
    }

    /**
     * 音频使用的扬声器类型
     */
    interface AudioDevice {
        /**
         * Values reported through onAudioOutputDeviceChanged.
         */
        int SPEAKER_PHONE = 0;
        int WIRED_HEADSET = 1;
        int EARPIECE = 2;
        int BLUETOOTH_HEADSET = 3;
    }

    /**
     * Passed as the scalingType argument of NRtc.setupVideoCanvas.
     */
    interface VideoScalingType {
        int SCALE_ASPECT_FIT = 0;
        int SCALE_ASPECT_FILL = 1;
        int SCALE_ASPECT_BALANCED = 2;
    }
}
