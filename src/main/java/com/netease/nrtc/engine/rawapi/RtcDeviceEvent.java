package com.netease.nrtc.engine.rawapi;

/**
 * 设备事件
 */

public interface RtcDeviceEvent {

    //Camera begin
    int CAMERA_OPENING = 1001;
    int CAMERA_OPEN_ERROR = 1002;
    int CAMERA_RUNNING_FREEZED = 1003;
    int CAMERA_CLOSED = 1004;
    int CAMERA_OPENED = 1005;

    //相机切换结果
    int CAMERA_SWITCH_OK = 1110;
    /**
     * Switch results use the 111x range, apart from the camera state codes.
     */
    int CAMERA_SWITCH_ERROR = 1111;

    //Camera end

    //Audio recording begin
    int AUDIO_RECORDER_OPENING = 3001;
    int AUDIO_RECORDER_OPEN_ERROR = 3002;
    int AUDIO_RECORDER_CLOSED = 3004;
    int AUDIO_RECORDER_OPENED = 3005;
    
    /**
     * Listed out of order but follows the camera pattern: 1003 and 3003 are both "freezed". The
     * same last digit means the same state for camera (10xx) and recorder (30xx).
     */
    int AUDIO_RECORDER_RUNNING_FREEZED = 3003;
    //Audio recording end

}
