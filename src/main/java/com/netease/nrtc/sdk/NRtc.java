package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.List;

/**
 * Public entry point of the SDK. The create methods here always return an NRtcImpl.
 */
public abstract class NRtc {

    /** reture the runtime sdk version */
    public static NRtcVersion version() {
        // Each call builds a new object and reads every field from IRtcEngine at that moment, so
        // callers may change the result without affecting later calls.
        NRtcVersion version = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return version;
    }

    /** checkPermission before the first engine instance is created */
    public static List checkPermission(Context context) {
        // Static, so it needs no engine instance and goes straight to IRtcEngine; the raw List is
        // returned as is.
        return IRtcEngine.checkPermission(context);
    }

    /**
     * Overload without extras. Every create call builds a new NRtcImpl and nothing is cached here,
     * so each instance must be disposed on its own.
     */
    public static NRtc create(Context context, NRtcCallback callback) {
        return create(context, null, callback);
    }

    public static NRtc create(Context context, String extras, NRtcCallback callback) {
        return new NRtcImpl(context, extras, callback);
    }

    /**
     * 销毁引擎相关资源。退出频道后，如果开发者不再使用该引擎时，可以调用此函数释放引擎。
     */
    public abstract void dispose();

    /**
     * 设置引擎配置参数。 引擎配置参数一般用于引擎的设置及优化，一般应用场景无需进行设置。 配置参数需要在joinChannel前调用。
     * 
     * 使用前，请务必先了解各个参数的含义及对应的取值，并配置合适的值，否则可能会导致视音频行为异常。
     *
     * @param parameters 引擎配置参数
     */
    public abstract void setParameters(NRtcParameters parameters);

    /**
     * 获取当前引擎参数配置
     *
     * @return parameters
     */
    public abstract NRtcParameters getParameters(NRtcParameters parameters);

    public abstract void setNetworkProxy(NRtcNetworkProxy proxy);

    public abstract NRtcNetworkProxy getNetworkProxy();


    /**
     * 用于加入一个通话或直播房间
     *
     * @param token 安全令牌
     * @param channelName 频道名称
     * @param extraInfo 标记附加信息（channelName、realName 、为空)
     * @param timeoutMills 连接信令服务器的超时时间
     * @param rtcMode value@ NRtcConstants.RtcMode.
     * 
     * @return  0. 函数调用成功
     * @return  -1 参数无效
     * @return  -2 当前状态不支持调用此方法，请先调用 leaveChannel() 再调用此方法
     * @return  具体的其它错误代码请参考  errorCode@ {@link NRtcConstants.ErrorCode}
     */
    public abstract int joinChannel(String token, String channelName, String extraInfo, long timeoutMills, int rtcMode);


    /**
     * 离开频道
     * 
     * 此方法离开通话或直播频道，同时会释放所有相关资源，释放音频设备（耳机、麦等），停止本地音、视频流的采集、渲染和发送。
     * @return  0. 函数调用成功
     * @return  -2 当前状态不支持调用此方法
     * @return  具体的其它错误代码请参考  errorCode@ {@link NRtcConstants.ErrorCode}  
     */
    public abstract int leaveChannel();

    /** 
     * 是否打开扬声器播放
     * @param On true 扬声器播放; false 听筒播放
     */
    public abstract int setSpeaker(boolean On);

    /**
     * 是否打开扬声器播放
     * 
     * @return true 扬声器播放; false 听筒播放
     */
    public abstract boolean speakerEnabled();

    /**
     * 设置单个用户视频渲染视图（通话模式，接收者只需要设置一次，具体视频大小由实际采集端分辨率决定）
     * 
     * @param uid 用户id
     * @param videoRender  渲染视图
     * @param mirror  是否镜像
     * @param scalingType @ NRtcConstants.VideoScalingType.SCALE_ASPECT_FIT
     */
    public abstract void setupVideoCanvas(long uid, NRtcVideoRender videoRender, boolean mirror,
            int scalingType);

    /**
     * 切换前置/后置摄像头
     */
    public abstract int switchCamera();

    /**
     * 检查是否有多个摄像头
     * @return true - 有多摄像头; false - 单摄像头
     */
    public abstract boolean hasMultipleCameras();

    /**
     * @return true 当前使用前置摄像头; false 当前使用后置摄像头
     */
    public abstract boolean frontCameraIsUsing();


    /**
     * 切换当前会话模式
     *
     * @param mode value@ NRtcConstants.RtcMode
     * @return mode
     */
    public abstract int setChannelMode(int mode);

    /**
     * 当前会话模式
     *
     * @return int mode
     */
    public abstract int getChannelMode();

    /**
     * 设置某个用户视频状态
     * 
     * @param uid 用户uid
     * @param mute 是否静音
     */
    public abstract int muteVideoStream(long uid, boolean mute);

    /**
     * 获取某个用户视频静音状态
     * 
     * @param uid 用户uid
     * @return
     */
    public abstract boolean videoStreamMuted(long uid);

    /**
     * 设置某个用户音频状态
     * 
     * @param uid 用户uid
     * @param mute 是否静音
     */
    public abstract int muteAudioStream(long uid, boolean mute);

    /**
     * 获取某一用户的声音静音状态
     * 
     * @param uid 要获取的用户id 
     * @return
     */
    public abstract boolean audioStreamMuted(long uid);

    /**
     * Deprecated, but still abstract, so every implementation must still provide both role
     * methods.
     */
    @Deprecated
    public abstract int getRole();

    @Deprecated
    public abstract boolean setRole(int role);


    /**
     * 开启本地录制功能,开启后需要等待录制结果返回 {@linkplain NRtcCallback#onLocalRecordEnd(String[], int)}
     * @return 返回是否开启本地录制成功
     * @warn 服务器录制（默认开启）需要关闭
     * @see   setParameters( @ {@link NRtcParameters#setBoolean(String, Boolean),KEY_SERVER_AUDIO_RECORD,false} )
     */
    public abstract boolean startLocalRecording();

    /**
     * 关闭本地录制功能
     */
    public abstract void stopLocalRecording();

    /**
     * @return 返回当前本地录制状态
     */
    public abstract boolean isLocalRecording();


    /**
     * 开始直播(默认服务器上设置url),成功后会发生 {@linkplain NRtcCallback#onStartLiveResult(int)}
     *
     */
    public abstract boolean startLive();

    /**
     * 停止直播
     */
    public abstract boolean stopLive();

    /**
     * @param uid 可以设置为0表示是自己
     * 对某个视频流生成sanpshot
     * 结果 {@linkplain NRtcCallback#onTakeSnapshotResult(long, boolean, String)}
     */
    public abstract boolean takeSnapshot(long uid);
}
