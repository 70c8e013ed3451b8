package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.engine.RtcEngineImpl;
import com.netease.nrtc.util.PermissionUtils;

import java.util.List;

/**
 * Abstract entry point. Get instances through create() rather than a subclass constructor. Call
 * dispose() when finished so SDK resources are released.
 */
public abstract class IRtcEngine {
    /**
     * 获取SDK版本名称
     */
    public static String versionName() {
        // Version and build getters return literals fixed into the class. They describe the
        // packaged SDK, not the device or the server, and change only when the class is rebuilt.
        return "2.5.0";
    }

    /**
     * 获取SDK版本号
     */
    public static int versionCode() {
        // Kept separately from versionName(); neither value is computed from the other, so both
        // must be edited together.
        return 1034;
    }

    /**
     * 获取SDK编译类型
     */
    public static String buildType() {
        return "release";
    }

    /**
     * 获取SDK编译时间
     */
    public static String buildDate() {
        // Returns fixed text as it stands, not a parsed date, so callers must not expect a
        // parseable format.
        return "Thu Oct 20 14:52:58 2016";
    }

    /**
     * 获取SDK版本对应commitId
     */
    public static String buildRevision() {
        return "ae7f91a";
    }

    /**
     * 获取SDK版本对应的构建主机
     */
    public static String buildHost() {
        return "builder@build-host.example";
    }

    /**
     * 获取SDK版本对应的分支名称
     */
    public static String buildBranch() {
        // The branch literal repeats versionName() and versionCode(), so all three must be changed
        // together to stay consistent.
        return "release/2.5.0.1034";
    }

    /**
     * 获取服务器环境
     */
    public static String serverEnv() {
        // Fixed per build; the server environment cannot be switched at runtime through this
        // method.
        return "rel";
    }

    /**
     * 创建实例
     *
     * @param context  上下文对象
     * @param engineEventHandler 事件回调
     * @param logPosfix 客户端提供的附加字符串
     * @return 返回实例
     */
    public static IRtcEngine create(Context context, IRtcEventHandler engineEventHandler, String logPosfix) {
        // Every call builds a new RtcEngineImpl and nothing is cached or shared, so the caller
        // owns each returned engine and must dispose it. logPosfix is passed through as given.
        return new RtcEngineImpl(context, engineEventHandler, logPosfix);
    }

    /**
     * 检查sdk需要的权限。
     *
     * @param context 上下文对象
     * @return 返回未授权列表
     */
    public static List checkPermission(Context context) {
        // Only reports missing permissions and asks the user for nothing. The raw List holds
        // whatever PermissionUtils returns.
        return PermissionUtils.getMissingPermissions(context);
    }

    /**
     * 释放SDK资源
     */
    public abstract void dispose();

    /**
     * 加入频道。
     * <p/>
     * 加入结果通过
     * <p/>
     * {@link IRtcEventHandler#onJoinedChannel onJoinedChannel}
     * 回调
     *
     * @param config 配置参数
     * @return 返回false表示加入失败
     */
    public abstract boolean joinChannel(RtcConfig config);

    /**
     * 离开会话频道。
     * <p/>
     * 当前用户离开后其他用户会收到
     * <p/>
     * {@link IRtcEventHandler#onUserLeave onUserLeave}回调.
     */
    public abstract void leaveChannel();

    /**
     * 设置运行参数。
     * <p/>
     * 运行参数由键值对组成，可用的键见 {@link RtcParameters}。
     *
     * @param parameters 运行参数
     */
    public abstract void setParameters(final RtcParameters parameters);

    /**
     * 获取运行参数。
     *
     * @param parameters 请求的参数键
     * @return 返回运行时参数列表
     */
    public abstract RtcParameters getParameters(final RtcParameters parameters);

    /**
     * 设置客户端角色。
     * <p/>
     * 此方法用于互动直播，设置用户的角色，主播或Audience。
     *
     * @param role 主播或audience角色
     */
    public abstract boolean setRole(int role);

    /**
     * 获取当前用户的角色。
     *
     * @return 当前为Host或Audience
     */
    public abstract int getRole();

    /**
     * 开始本地录制。
     *
     * @return 开始录像是否成功
     */
    public abstract boolean startLocalRecording();

    /**
     * 关闭本地录像.
     */
    public abstract void stopLocalRecording();

    /**
     * 检测是否在录制。
     *
     * @return true为录制中，false为停止录制
     */
    public abstract boolean isLocalRecording();

    /**
     * 设置扬声器状态
     *
     * @param enable 打开或者关闭扬声器
     */
    public abstract void setSpeaker(boolean enable);

    /**
     * 通话中是否开启扬声器。
     * 返回true为开启，返回false为关闭
     */
    public abstract boolean speakerEnabled();

    /**
     * 静音/取消静音本地音频。
     * <p/>
     * 停止/继续 发送本地音频流。
     *
     * @param mute true:停止发送本地语音流 <p>false:继续发送本地语音流
     */
    public abstract boolean muteLocalAudioStream(boolean mute);

    /**
     * 获取本地语音流的暂停状态
     *
     * @return true:暂停发送本地语音流 <p>false:继续发送本地语音流
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 静音/取消静音指定的远端用户。
     * <p/>
     * 停止/继续 接收指定的远端音频流。
     *
     * @param uid  指定的用户UID
     * @param mute true:停止接收指定用户的语音流 <p>false:继续接收指定用户的语音流
     */
    public abstract void muteRemoteAudioStream(long uid, boolean mute);

    /**
     * 获取远端语音流的暂停状态。
     *
     * @param uid 指定user uid
     * @return true:暂停接收该用户的语音流 <p>false:继续接收该用户的语音流
     */
    public abstract boolean remoteAudioStreamMuted(long uid);

    /**
     * 获取通话的音视频模式
     */
    public abstract int getRtcMode();

    /**
     * 切换到视频通话模式
     *
     * @return 是否切换视频模式成功
     */
    public abstract boolean switchToVideoMode();

    /**
     * 切换到语音通话模式
     *
     * @return 正常返回true，调用无效返回false
     */
    public abstract boolean switchToAudioMode();

    /**
     * 设置视频显示属性。
     *
     * @param config 包含user & sufaceview info
     */
    public abstract void setupVideoCanvas(RtcVideoCanvasConfig config);

    /**
     * 切换前置/后置摄像头。
     */
    public abstract void switchCamera();

    /*
     * 是否存在多个摄像头
     */
    public abstract boolean hasMultipleCameras();

    /**
     * 启用/禁用本地视频流。
     *
     * @param mute true:暂停发送本地视频流；false:重新发送本地视频流。
     */
    public abstract boolean muteLocalVideoStream(boolean mute);

    /**
     * 查询本地流视频是否被静音。
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * 启用/禁用远端视频流。
     *
     * @param uid  指定user uid
     * @param mute true:暂停接收指定的远端视频流 false:恢复接收指定的远端视频流
     */
    public abstract boolean muteRemoteVideoStream(long uid, boolean mute);

    /**
     * 查询远端流视频是否被静音。
     *
     * @param uid 指定user uid
     */
    public abstract boolean remoteVideoStreamMuted(long uid);

    /**
     * 返回当前是否在使用前置摄像头
     */
    public abstract boolean frontCameraIsUsing();

    /**
     * 获取统计数据。
     * <p/>
     * voiceStatTX tx数据 voiceStatRXMap 各个rx数据
     * trafficStat 流量统计
     */
    public abstract RtcStatistic getStatistic();

    /**
     * 截取本地或远端的图像。
     * <p/>
     * uid参数为"0"时截取的是本地图像，uid为远端user id时截取的是远端用户的视频图像
     *
     * @param uid 用户ID
     */
    public abstract boolean takeSnapshot(long uid);

    /**
     * 开始直播。
     *
     * @return 请求是否已经发出，结果见 {@link IRtcEventHandler#onStartLiveResult(int)}
     */
    public abstract boolean startLive();

    /*
     * 结束直播.
     *
     * @return 请求是否已经发出，结果见 IRtcEventHandler#onStopLiveResult(int)
     */
    public abstract boolean stopLive();
}
