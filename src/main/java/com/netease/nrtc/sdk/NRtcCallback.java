package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * Engine-to-app notifications. Every method is abstract, so an implementation must provide all of
 * them, including the two frame filters, where returning 0 sends the frame and any other value
 * drops it.
 */
public interface NRtcCallback {

    void onError(int event, int errorCode);

    void onDeviceEvent(int event, String devicePath);

    /**
     * Result of starting the camera capturer; onVideoCapturerStopped is reported separately.
     */
    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();
    /**
     * 成功加入频道回调
     *
     * @param uid    用户id
     * @param channelName 频道名称
     * @param extraInfo  从服务器获取到的附加信息
     */
    void onJoinedChannel(long uid, String channelName, String extraInfo);

    /**
     * 离开频道回调
     */
    void onLeftChannel(NRtcSessionStats stats);

    /**
     * 本地用户成功加入频道回调. 在网络中断重连成功后，SDK会自动重新加入频道，并触发该回调方法
     */
    void onCallEstablished();

    /**
     * 远程用户joined当前频道回调
     * 如果是通话模式，接入时本地用户同样会收到其它所有在频道内的用户加入的回调
     * 
     * @param uid 用户uid
     */
    void onUserJoined(long uid);

    /**
     * 远程用户leave当前频道回调
     * 
     * @param uid 用户uid
     * @param event
     */
    void onUserLeft(long uid, int event);


    /**
     * 网络状态 WIFI 2G 3G 4G
     *
     * @param type
     */
    void onConnectionTypeChanged(int type);

    /**
     * 网络质量提示
     * 
     * @param uid
     * @param type @NRtcConstants.NetworkQuality 
     */
    void onNetworkQuality(long uid, int type);

    /**
     * （通话模式）远程用户是否静音的事件通知
     * 
     * @param uid 用户ID
     * @param muted 是否静音
     */
    void onUserMuteAudio(long uid, boolean muted);

    /**
     * （通话模式）视频静音事件回调.
     * 
     * 注意：该回调不可靠，可能会丢失最后一次更新信息，建议开发者在需要的时候，使用 videoStreamMuted 主动询问当前状态，而不是依赖该回调
     * 
     * @param uid 用户uid
     * @param muted 是否静音
     */
    void onUserMuteVideo(long uid, boolean muted);


    /** 
     * 通知某某主播可以观看的回调
     * @param uid 观众uid
     */
    void onFirstVideoFrameAvailable(long uid);

    /**
     * 远程用户切换模式的回调
     * 
     * @param uid 用户uid
     * @param rtcMode value@ NRtcConstants.RtcMode
     */
    void onUserChangeMode(long uid, int rtcMode);

    /************************* Server Recording  ****************************/

    /**
     * 某用户录制状态变化
     * 
     * @param uid
     * @param recoding 是否正在录制
     */
    void onUserRecordStatusChange(long uid, boolean recoding);

    /**
     * 本地录制结束回调
     * @param path 每个录制结束的文件生成路径
     * @param errorCode 错误代码
     */
    void onLocalRecordEnd(String path[], int errorCode);

    /************************* Live ****************************/

    /** 开始直播结果的回调
     * @param taskId 系统生成的taskId,在zone后台可以看到记录
     *               如果为 0则说明 直播开启失败
     */
    void onStartLiveResult(int taskId);

    /** 停止直播结果的回调
     * @param returnCode  错误代码,1 说明主动停止失败等.一般情况下是 0
     */
    void onStopLiveResult(int returnCode );


    /************************* Speaker  ****************************/

    /**
     * 报告说话的用户id，用户码率，总音频码率
     * 每一个uids对应一个volumes, 对应的值为这个用户的码率
     * @param uidNum 用户数
     * @param uids 用户id数组
     * @param volumes 用户码率数组
     * @param mixedVolume 混音后总码率
     */
    void onReportSpeaker(int uidNum, long uids[], int[] volumes, int mixedVolume);



    /*********************************** Snapshot ************************************/

    /** 快照
     * @param uid 0 该结果为视频源的 uid
     * @param success 是否成功,
     * @param fileName  如果成功则返回文件路径
     */
    void onTakeSnapshotResult(long uid, boolean success, String fileName);

    /*********************************** RGBAFilters ************************************/

    /** 需要在 @see {@link NRtcParameters#setBoolean(String, Boolean)  } 配置打开filter 选项 */

    /** 视频帧的过滤回调（采集之后，传输之前）
     * @param frame视频帧
     * @return  0 发送该帧
     * @return 其他值 丢掉这帧
     */
    int onVideoFrameFilter(NRtcVideoFrame frame);

    /** 音频帧的过滤回调（采集之后，传输之前）
     * @param frame音频帧
     * @return  0 发送该帧
     * @return 其他值 丢掉这帧
     */
    int onAudioFrameFilter(NRtcAudioFrame frame);

    /*********************************** OutpurDeviceChange ************************************/

    /** 输出设备的切换 {@link NRtc#speakerEnabled()}
     * @param audioDevice {@link NRtcConstants#AudioDevice}
     */
    void onAudioOutputDeviceChanged(int audioDevice);

    /*********************************** VideoFrame ************************************/

    /** 视频帧的显示回调
     * @param uid 用户id
     * @param fps  每秒发送的帧数
     */
    void onVideoFpsReported(long uid, int fps);

    /** 视频帧的显示回调（可以统计首屏的显示等）
     * @param uid 用户id
     */
    void onFirstVideoFrameRendered(long uid);

    /** 视频宽高的变化的回调（可以通知View的大小的调整等）
     * @param uid 用户id
     * @param width 帧的宽度
     * @param height 帧的高度
     * @param rotation 旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);
}
