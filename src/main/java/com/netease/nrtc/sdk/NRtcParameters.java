/*
 * Typed key-value settings for the engine, held in a wrapped RtcParameters store that every
 * accessor delegates to. The public key constants are annotated with the value type each one
 * expects, so the setter must match it, for example setInteger for KEY_VIDEO_QUALITY.
 * setRequestKey and setRequestKeys record keys on the store and return this for chaining.
 * setParameters replaces the whole store with a key-by-key copy of another store.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.annotation.ParameterKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import java.util.Set;

public class NRtcParameters {

    /**
     * Allowed values for KEY_VIDEO_ENCODER_MODE and KEY_VIDEO_DECODER_MODE, set with setString;
     * auto is the documented default.
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";

    /**
     * String values named after audio effect modes; the three KEY_AUDIO_EFFECT_* keys below are
     * declared as String-typed.
     */
    public static final String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
    public static final String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
    public static final String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";

    /**
     * setParameters replaces this store rather than changing it, so a reference taken earlier from
     * getParameters no longer reflects this object after that call.
     */
    RtcParameters parameters = new RtcParameters();

    /**
     * 为默认值(值为Integer),单位= degree;默认值= 0;范围[0, 360);精度:
     * 20;取值为0，摄像头方向与默认设备的方向相同. 通过该值可以设置客户端的方向(横向/纵向)
     */
    @ParameterKey(type = Integer.class)
    public static final String KEY_DEVICE_DEFAULT_ROTATION = "key_device_default_rotation";

    /**
     * Integer-typed like the default rotation key above, so write it with setInteger.
     */
    @ParameterKey(type = Integer.class)
    public static final String KEY_DEVICE_ROTATION_FIXED_OFFSET = "key_device_rotation_fixed_offset";

    /**
     * 视频编码模式类型(值为String) 类型:String, 默认值为
     * MEDIA_CODEC_AUTO,可选采用以下二种模式的任意一种
     * MEDIA_CODEC_HARDWARE=硬件模式;MEDIA_CODEC_SOFTWARE=软件模式
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = String.class, advanced = true)
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";
    /**
     * 视频解码模式类型(值为String) 类型:String, 默认值为
     * MEDIA_CODEC_AUTO,可选采用以下二种模式的任意一种
     * MEDIA_CODEC_HARDWARE=硬件模式;MEDIA_CODEC_SOFTWARE=软件模式
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = String.class, advanced = true)
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";
    /**
     * 当前设备是否支持硬件编码(值为Boolean) 支持状态只读，不支持时设置硬件编码无效 可读，可写
     * 设置该值硬件编码器在当前设备不被支持，代表不尝试使用硬件编码器
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";
    /**
     * 当前设备是否支持硬件解码(值为Boolean) 支持状态只读，不支持时设置硬件编码无效 可读，可写
     * 设置该值硬件解码器在当前设备不被支持，代表不尝试使用硬件解码器
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";

    /**
     * These three audio effect keys take String values and are set with setString.
     */
    @ParameterKey(type = String.class)
    public static final String KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_automatic_gain_control";

    @ParameterKey(type = String.class)
    public static final String KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = "key_audio_effect_noise_suppressor";

    @ParameterKey(type = String.class)
    public static final String KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = "key_audio_effect_acoustic_echo_canceler";

    /**
     * 设置是否服务器录音,键值的值类型为Boolean，默认为true 配置项,可读,可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_SERVER_AUDIO_RECORD = "key_server_audio_record";

    /**
     * 设置是否服务器录制,键值的值类型为Boolean，默认为true 配置项,可读,可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_SERVER_VIDEO_RECORD = "key_server_video_record";

    /**
     * 是否启动距离近传感器，当来电时，手持移动设备靠近耳边时，距离传感器启动，关闭屏幕达到省电目的
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_AUDIO_CALL_PROXIMITY = "key_audio_call_proximity";
    /**
     * 设置图像质量(值为零)，分辨率由高到底，决定了视频编码时的码率(类型为int)
     * 默认由RtcMediaInfo#RTC_IMAGE_QUALITY_MEDIUM指定，可选值请参考RtcMediaInfo
     * 可读，可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Integer.class, advanced = true)
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";

    /**
     * 设置编码前是否需要将图像裁剪为16的整数倍（类型Boolean) 默认值true, 可读，可写
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_CROP_BEFORE_SEND = "key_video_crop_before_send";

    /**
     * 设置渲染前是否旋转视频(类型Boolean), 可读，可写
     * 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_ROTATE_BEFORE_RENDING = "key_video_rotate_before_rending";

    /**
     * 设置默认使用前置摄像头(类型为Boolean)
     * 默认false，表示默认使用后置摄像头，可读，可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_VIDEO_DEFAULT_FRONT_CAMERA = "key_video_default_front_camera";

    /**
     * 设置多人会话中的用户角色(类型int) 可选以下二种角色的任意一个 0=正常用户,
     * 1=旁观者,可读，可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Integer.class)
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "key_session_multi_mode_user_role";
    /**
     * 设置当前会话是否是多人会话，类型为Boolean 默认false,可读，可写 注意，运行时设置不生效
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_SESSION_MULTI_MODE = "key_session_multi_mode";

    //********************直播相关*****************//
    /**
     * 是否统计fps 默认false,可读，可写
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";

    /**
     * 视频最大码率
     */
    @ParameterKey(type = Integer.class, advanced = true)
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";

    /**
     * 设置当前会话是否为直播模式
     */
    @ParameterKey(type = Boolean.class)
    public static final String KEY_SESSION_LIVE_MODE = "key_session_live_mode";

    /**
     * 设置当前直播模式推流地址，不设置为默认地址
     */
    @ParameterKey(type = String.class, advanced = true)
    public static final String KEY_SESSION_LIVE_URL= "key_session_live_url";

    /**
     * 设置视频编码帧率
     */
    @ParameterKey(type = Integer.class)
    public static final String KEY_VIDEO_FRAME_RATE= "key_video_frame_rate";


    /**
     * 设置视频流filter开关
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * 设置音频流filter开关
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * 设置是否报告说话的用户
     */
    @ParameterKey(type = Boolean.class, advanced = true)
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";

    /**
     * Empties the store in place, so any reference obtained from getParameters sees the cleared
     * state too.
     */
    public void clear() {
        this.parameters.clear();
    }

    /**
     * Returns the live store itself, so changes made through it change this object until
     * setParameters swaps the store.
     */
    public RtcParameters getParameters() {
        return this.parameters;
    }

    public void setParameters(RtcParameters parameters) {
        // The store is replaced before the source is read. A null key set therefore leaves this
        // object empty, a null argument throws NullPointerException after the old settings are
        // already gone, and request keys recorded on the old store are dropped.
        this.parameters = new RtcParameters();
        Set<String> keys = parameters.keys();
        if (keys == null)
            return;

        // Copies entry by entry through setObject; the store object is new, but each value is
        // passed on exactly as getObject returned it.
        for (String key : keys) {
            this.parameters.setObject(key, parameters.getObject(key));
        }
    }

    /**
     * Returns this so the call can be chained, for example new
     * NRtcParameters().setRequestKeys(keys) passed straight to NRtc.getParameters.
     */
    public final NRtcParameters setRequestKeys(Set<String> requestKeys) {
        parameters.setRequestKeys(requestKeys);
        return this;
    }

    /**
     * Single-key form of setRequestKeys, which also returns this for chaining.
     */
    public final NRtcParameters setRequestKey(String requestKey) {
        parameters.setRequestKey(requestKey);
        return this;
    }

    /**
     * Returns a primitive, so a result for a missing key cannot be told apart from a real value;
     * check containsKey first when absence matters.
     */
    public final boolean getBoolean(String key) {
        return parameters.getBoolean(key);
    }

    /**
     * Like getBoolean, a primitive result cannot signal absence, so pair it with containsKey.
     */
    public final int getInteger(String key) {
        return parameters.getInteger(key);
    }

    public final String getString(String key) {
        return parameters.getString(key);
    }

    /**
     * Takes a boxed Integer, so an int literal autoboxes; the key's annotated type should be
     * Integer.
     */
    public final void setInteger(String key, Integer i) {
        parameters.setInteger(key, i);
    }

    public final void setBoolean(String key, Boolean b) {
        parameters.setBoolean(key, b);
    }

    public final void setString(String key, String s) {
        parameters.setString(key, s);
    }

    public final boolean containsKey(String item) {
        return parameters.containsKey(item);
    }

    /**
     * Untyped setter: it bypasses the typed methods, so matching the key's annotated type is up to
     * the caller.
     */
    public final void setObject(String key, Object obj) {
        parameters.setObject(key, obj);
    }

    /**
     * Returns Object, leaving the cast to the caller.
     */
    public final Object getObject(String key) {
        return parameters.getObject(key);
    }

    /**
     * Removes only the named key; clear drops all of them.
     */
    public final void removeParameters(String key) {
        parameters.removeParameters(key);
    }
}
