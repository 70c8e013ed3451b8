package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * Callbacks from the engine. joinChannel, startLive, stopLive and takeSnapshot report their
 * outcome here rather than through their return values. onStartLiveResult and onStopLiveResult
 * carry RtcCode values, onDeviceEvent carries RtcDeviceEvent values, and uid 0 in
 * onTakeSnapshotResult means the local image. Because this is an interface, every method must be
 * implemented, even ones the app ignores.
 */
public interface IRtcEventHandler {
    /**
     * 加入指定频道成功。
     *
     * @param recordId 此次录制id
     * @see IRtcEngine#joinChannel
     */
    void onJoinedChannel(int cid, String channelName, String recordId);

    /**
     * 离开指定频道。
     *
     * @see IRtcEngine#leaveChannel
     */
    void onLeaveChannel();

    /**
     * 协议不兼容回调
     *
     * @param reason 错误原因
     */
    void onProtocolIncompatible(final int reason);

    /**
     * 与服务器断开连接
     */
    void onDisconnectServer();

    /**
     * 用户进入了指定频道
     *
     * @param uid 用户ID
     */
    void onUserJoined(long uid);

    /**
     * 指定用户离开了指定频道
     *
     * @param uid    用户ID
     * @param reason 用户离开原因
     */
    void onUserLeave(long uid, int reason);

    /**
     * 网络质量回调
     *
     * @param uid   网络质量的用户id
     * @param value 网络质量值
     */
    void onNetworkQuality(long uid, int value);

    /**
     * 通话中的某个用户静音声音
     *
     * @param uid     静音用户ID
     * @param mute    是否静音
     */
    void onUserMuteAudio(long uid, boolean mute);

    /**
     * 通话中的某个用户关闭或者打开摄像头
     *
     * @param uid     静音用户ID
     * @param mute    是否静音
     */
    void onUserMuteVideo(long uid, boolean mute);

    /**
     * 某个用户切换到音频模式
     *
     * @param uid     切换用户ID
     */
    void onUserSwitchToAudio(long uid);

    /**
     * 某个用户切换到视频模式
     *
     * @param uid     切换用户ID
     */
    void onUserSwitchToVideo(long uid);

    /**
     * 用户录制状态改变
     *
     * @param uid 切换用户ID
     * @param on  是否开启录制
     */
    void onUserRecordStatusChange(long uid, final boolean on);

    /**
     * 本地录制结束
     *
     * @param files 录制文件
     * @param res   录制结果
     */
    void onLocalRecordEnd(String[] files, int res);

    /**
     * 首帧可用
     *
     * @param uid 用户ID
     */
    void onFirstVideoFrameAvailable(long uid);

    /**
     * 首帧渲染
     *
     * @param uid 用户ID
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 视频分辨率变化
     *
     * @param width  视频宽
     * @param height 视频高
     * @param uid    用户ID
     * @param rotate 旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate);

    /**
     * 设备事件
     *
     * @param evt  事件类型
     * @param desc 描述
     * @see RtcDeviceEvent
     */
    void onDeviceEvent(final int evt, final String desc);

    /**
     * 视频FPS报告
     *
     * @param uid 用户ID
     * @param fps 帧速率
     */
    void onVideoFpsReported(long uid, int fps);

    /**
     * 视频采集开启回调
     *
     * @param success true：开启成功，false：开启失败
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * 视频采集停止回调
     */
    void onVideoCapturerStopped();

    /**
     * 产生了网络连接变化事件
     *
     * @param type : 连接类型
     */
    void onConnectionTypeChanged(int type);

    /**
     * 通话建立消息
     */
    void onCallEstablished();

    /**
     * 截图回调
     *
     * @param uid 请求截图的id，0为本地截图，其他为远端截图
     * @param res 截图是否成功
     * @param filePath 截图本地路径
     */
    void onTakeSnapshotResult(long uid, boolean res, String filePath);

    /**
     * 视频数据
     *
     * @param frame 视频帧
     */
    int onVideoFrameFilter(NRtcVideoFrame frame);

    /**
     * 音频数据
     *
     * @param frame 音频帧
     */
    int onAudioFrameFilter(NRtcAudioFrame frame);

    /**
     * 音频输出设备改变通知
     *
     * @param device 当前输出设备
     */
    void onAudioOutputDeviceChanged(int device);

    /**
     * 说话者音量上报
     */
    void onReportSpeaker(int audioLevel, long[] uid, int[] volume, int ssrc);

    /**
     * 开始直播回调
     *
     * @param code 结果码，见 {@link RtcCode}
     */
    void onStartLiveResult(int code);

    /**
     * 关闭直播回调
     *
     * @param code 结果码，见 {@link RtcCode}
     */
    void onStopLiveResult(int code);
}
