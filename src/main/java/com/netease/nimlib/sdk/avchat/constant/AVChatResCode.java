package com.netease.nimlib.sdk.avchat.constant;

/**
 * \if ENGLISH
 * Return code
 * \else
 * 返回码
 * \endif

 */
public interface AVChatResCode {

    /**
     * \if ENGLISH
     * Successful
     * \else
     * 成功
     * \endif
     */
    int COMMON_OK = 200;

    /**
     * \if ENGLISH
     * Room already exists
     * \else
     * Room已存在
     * \endif
     */

    int ERROR_CREATE_ROOM_ALREADY_EXIST = 417;

    /**
     * \if ENGLISH
     * The other party is offline
     * \else
     * 对方处于离线状态
     * \endif
     */
    int ERROR_USER_OFFLINE = 11001;

    /**
     * \if ENGLISH
     * Joined to the room that does not exist
     * \else
     * 加入不存在的房间
     * \endif
     */
    int ERROR_JOIN_ROOM_NON_EXISTENT = 404;

    /**
     * \if ENGLISH
     * Live-streaming result codes
     * \else
     * 直播结果码
     * \endif
     */
    interface LiveCode{

        /**
         * \if ENGLISH
         * Connection error
         * \else
         * 服务端连接错误
         * \endif
         */
        int LIVE_COMMON_SERVER_NO_RESPONSE = 404;

        /**
         * \if ENGLISH
         * Timeout
         * \else
         * 超时
         * \endif
         */
        int LIVE_COMMON_TIME_OUT           = 408;

        /**
         * \if ENGLISH
         * Successful
         * \else
         * 成功
         * \endif
         */
        int LIVE_COMMON_OK                 = 200;


        /**
         * \if ENGLISH
         * 201 - Living broadcast is already started
         * \else
         * 201 - 直播已经开始
         * \endif
         */
        int LIVE_START_ALREADY_ON          = 201;


        /**
         * \if ENGLISH
         * 202 - Live start exceeds maximum
         * \else
         * 202 - 直播开启超过最大数
         * \endif
         */
        int LIVE_START_EXCEED_MAX          = 202;


        /**
         * \if ENGLISH
         * 203 - The host must be the first one to start live broadcast
         * \else
         * 203 - 主播必须第一个开始直播
         * \endif
         */
        int LIVE_START_HOST_FIRST          = 203;


        /**
         * \if ENGLISH
         * 204 - Server error occurred during live broadcast
         * \else
         * 204 - 直播过程中的服务器错误
         * \endif
         */
        int LIVE_START_SERVER_ERROR        = 204;


        /**
         * \if ENGLISH
         * 205 - Unknown failure occurred during live broadcast
         * \else
         * 205 - 直播过程中的未知失败
         * \endif
         */
        int LIVE_START_UNKNOWN_ERROR       = 205;


        /**
         * \if ENGLISH
         * 250 - Live broadcast has ended
         * \else
         * 250 - 直播已经结束
         * \endif
         */
        int LIVE_STOP_ALREADY_OFF          = 250;
    }


    /**
     * \if ENGLISH
     * Channel joining result codes
     * \else
     * 通道加入结果码
     * \endif

     */
    interface JoinChannelCode {

        /**
         * Success is 200 here, as in COMMON_OK and LIVE_COMMON_OK, so one check against 200 covers
         * all three code groups.
         */
        int OK                             = 200;
        /**
         * Values 101 to 106 appear in no other group of this interface, so they mark a join
         * failure on their own.
         */
        int ERROR_TIMEOUT                  = 101;
        int ERROR_MODE_INCORRECT           = 102;
        int ERROR_LIVE_MODE_INCORRECT      = 103;
        int ERROR_LIVE_USER_LIMIT          = 104;
        int ERROR_LIVE_HOST_LIMIT          = 105;
        int ERROR_LIVE_HOST_INVALID        = 106;
        /**
         * 417 also stands for ERROR_CREATE_ROOM_ALREADY_EXIST in the outer group. A bare 417 has
         * to be read against the call that returned it, not looked up across groups.
         */
        int ERROR_INVALID_CHANNEL          = 417;
        int ERROR_INVALID_PARAMS           = 400;
        int ERROR_AUTH_FAILED              = 401;
    }
}
