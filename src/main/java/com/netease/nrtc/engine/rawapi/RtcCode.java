/*
 * Integer result codes for joining a channel and for starting or stopping a live broadcast; the
 * live ones reach IRtcEventHandler.onStartLiveResult and onStopLiveResult. Success is 200 in both
 * groups, start failures use 201 to 205, and a stop that was already off gives 250.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcCode {
    int CONNECT_COMMON_OK = 200;
    int CONNECT_ERROR_TIMEOUT = 101;
    int CONNECT_ERROR_MODE_INCORRECT=102;
    int CONNECT_ERROR_LIVE_MODE_INCORRECT=103;
    int CONNECT_ERROR_LIVE_USER_LIMIT=104;
    int CONNECT_ERROR_LIVE_HOST_LIMIT=105;
    int CONNECT_ERROR_LIVE_HOST_INVALID=106;
    int CONNECT_ERROR_INVALID_CHANNEL=417;
    int CONNECT_ERROR_INVALID_PARAMS=400;
    int CONNECT_ERROR_AUTH_FAILED=401;

    int LIVE_COMMON_OK=200;
    int LIVE_COMMON_SERVER_NO_RESPONSE=404;
    int LIVE_COMMON_TIME_OUT=408;

    int LIVE_START_ALREADY_ON=201;//重复开始直播
    int LIVE_START_EXCEED_MAX=202;//直播超过最大数量
    int LIVE_START_HOST_FIRST=203;//当前不是主持人
    int LIVE_START_SERVER_ERROR=204;
    int LIVE_START_UNKNOWN_ERROR=205;

    int LIVE_STOP_ALREADY_OFF=250;
}
