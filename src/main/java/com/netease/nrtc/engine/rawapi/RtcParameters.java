/*
 * Holds a set of named engine parameters and checks each name and value against the @ParameterSpec
 * annotation on the matching key constant. The first construction scans the class's static fields
 * once by reflection and fills a static map from key string to spec, which all instances and
 * supportRuntime then share. Values go into a per-instance map that keeps insertion order.
 * setObject validates a value before storing it, but a null value skips validation and marks a key
 * as requested, which is how a caller names the keys it wants from getParameters. The typed
 * getters only cast what was stored.
 */
package com.netease.nrtc.engine.rawapi;

import android.view.Surface;
import android.view.SurfaceView;

import com.netease.nrtc.annotation.ParameterSpec;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.array.IntArrays;
import com.netease.nrtc.util.reflect.StaticFieldUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class RtcParameters {
    /**
     * 自动判别使用硬件/软件编解码
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";

    /**
     * 使用硬件编解码
     */
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";

    /**
     * 使用软件编解码
     */
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";
    
    /**
     * 不启用
     */
    public static final String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
    
    /**
     * 优先使用系统内置接口
     */
    public static final String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
    
    /**
     * 优先使用sdk内置算法实现
     */
    public static final String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";

    /**
     * 设备默认方向
     */
    @ParameterSpec(type = Integer.class, intValues = {
            Surface.ROTATION_0,
            Surface.ROTATION_90,
            Surface.ROTATION_180,
            Surface.ROTATION_270
    })
    public static final String KEY_DEVICE_DEFAULT_ROTATION = "key_device_default_rotation";

    /**
     * 设备旋转角度修正偏移
     */
    @ParameterSpec(type = Integer.class, intValues = {
            Surface.ROTATION_0,
            Surface.ROTATION_90,
            Surface.ROTATION_180,
            Surface.ROTATION_270
    })
    public static final String KEY_DEVICE_ROTATION_FIXED_OFFSET = "key_device_rotation_fixed_offset";

    /**
     * 视频编码模式：硬件or软件
     */
    @ParameterSpec(type = String.class, stringValues = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE}, runtime = true)
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";

    /**
     * 视频解码模式：硬件or软件
     */
    @ParameterSpec(type = String.class, stringValues = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE}, runtime = true)
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";

    /**
     * 是否支持硬件编码
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";

    /**
     * 是否支持硬件解码
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";

    /**
     * 服务端是否录制音频
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_SERVER_AUDIO_RECORD = "key_server_audio_record";

    /**
     * 服务端是否录制视频
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_SERVER_VIDEO_RECORD = "key_server_video_record";

    /**
     * 语音通话是否使用距离感应
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_AUDIO_CALL_PROXIMITY = "key_audio_call_proximity";

    /**
     * 视频画质
     */
    @ParameterSpec(type = Integer.class, intValues = {1, 2, 3, 4, 5, 0}, runtime = true)
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";

    /**
     * 视频帧率
     */
    @ParameterSpec(type = Integer.class, intValues = {5, 10, 15, 20, 25})
    public static final String KEY_VIDEO_FRAME_RATE = "key_video_frame_rate";

    /**
     * 发送端裁剪视频图像
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_CROP_BEFORE_SEND = "key_video_crop_before_send";

    /**
     * 渲染时旋转视频图像
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_ROTATE_BEFORE_RENDING = "key_video_rotate_before_rending";

    /**
     * 默认打开前置摄像头
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_VIDEO_DEFAULT_FRONT_CAMERA = "key_video_default_front_camera";

    /**
     * 设置是否发送音视频数据,音频和视频可以独立设置
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_AUDIO_MUTE_LOCAL_STREAM = "key_audio_mute_local_stream";

    /**
     * Video counterpart of the audio mute key above: a separate Boolean key that is not marked
     * runtime = true.
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_VIDEO_MUTE_LOCAL_STREAM = "key_video_mute_local_stream";

    /**
     * 设置当前用户在会话中的角色
     */
    @ParameterSpec(type = Integer.class, runtime = true, intValues = {1, 0})
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "key_session_multi_mode_user_role";

    /**
     * 是否是会话模式
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_SESSION_MULTI_MODE = "key_session_multi_mode";

    /**
     * 是否启用视频帧率参数通知
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";

    /**
     * 视频最大码率
     */
    @ParameterSpec(type = Integer.class, runtime = true)
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";

    /**
     * 自动增益控制
     */
    @ParameterSpec(type = String.class, stringValues = {AUDIO_EFFECT_MODE_DISABLE,
            AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY})
    public static final String KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_automatic_gain_control";

    /**
     * 噪声抑制
     */
    @ParameterSpec(type = String.class, stringValues = {AUDIO_EFFECT_MODE_DISABLE,
            AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY})
    public static final String KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = "key_audio_effect_noise_suppressor";

    /**
     * 回声消除
     */
    @ParameterSpec(type = String.class, stringValues = {AUDIO_EFFECT_MODE_DISABLE,
            AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY})
    public static final String KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = "key_audio_effect_acoustic_echo_canceler";

    /**
     * 互动直播开关
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_SESSION_LIVE_MODE = "key_session_live_mode";

    /**
     * 互动直播地址
     */
    @ParameterSpec(type = String.class, runtime = true)
    public static final String KEY_SESSION_LIVE_URL = "key_session_live_url";

    /**
     * 小怪兽模式开关
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_MONSTER_MODE = "key_monster_mode";

    /**
     * 小怪兽模式是否支持
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_MONSTER_SUPPORTED = "key_monster_supported";

    /**
     * 设置本地Preview View
     */
    @ParameterSpec(type = SurfaceView.class)
    public static final String KEY_VIDEO_PREVIEW_DISPLAY = "key_video_preview_display";

    /**
     * 是否使用系统相机，类型Boolean<br>
     * true: 使用系统相机<br>
     * false : 使用SDK相机
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_VIDEO_SYSTEM_PREVIEW = "key_video_system_preview";

    /**
     * 视频通道数据过滤器，类型Boolean
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * 音频通道数据过滤器，类型Boolean
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * 是否开启P2P连接
     */
    @ParameterSpec(type = Boolean.class)
    public static final String KEY_NET_P2P = "key_net_p2p";

    /**
     * 是否上报说话者音量
     */
    @ParameterSpec(type = Boolean.class, runtime = true)
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";

    /**
     * 是否在运行时支持
     */
    public static boolean supportRuntime(String name) {
        // Looks the key up in the shared spec map, which only the constructor fills, so an
        // RtcParameters must have been created before this is called. An unknown key, or a
        // constant with no annotation, gives false.
        ParameterSpec spec = (ParameterSpec) mFieldAnnotation.get(name);
        if (spec == null) {
            return false;
        }
        return spec.runtime();
    }

    /**
     * Marks every key in the set as requested by storing null for it. Elements are cast to String.
     * A key with no spec throws IllegalArgumentException from setObject, and keys handled before
     * it stay in the map.
     */
    public final void setRequestKeys(Set request) {
        for (String key : (Set<String>) request) {
            setRequestKey(key);
        }
    }

    /**
     * Storing null passes validation for any known key, so containsKey becomes true while
     * getObject still returns null.
     */
    public final void setRequestKey(String name) {
        setObject(name, null);
    }

    /**
     * Per-instance values in insertion order, so keys and toString list keys in the order they
     * were first set; setting a key again replaces its value but keeps its place.
     */
    private final LinkedHashMap mMap = new LinkedHashMap();
    /**
     * Shared map from key string to ParameterSpec, built once by collectAnnotation and only read
     * afterwards.
     */
    private static LinkedHashMap mFieldAnnotation = null;

    /**
     * Synchronized and guarded by the null check, so the reflective scan runs only on the first
     * construction and later calls return at once. Each annotated field is read with get(null), so
     * the map key is the constant's string value, such as key_video_frame_rate, not the field
     * name. Unannotated constants such as MEDIA_CODEC_AUTO are skipped and cannot be used as keys.
     */
    private synchronized static void collectAnnotation() {
        if (mFieldAnnotation != null) {
            return;
        }
        mFieldAnnotation = new LinkedHashMap();
        List<Field> fields = StaticFieldUtils.getStaticFields(RtcParameters.class);
        for (Field field : fields) {
            Preconditions.checkNotNull(field);
            Preconditions.checkNotNull(ParameterSpec.class);
            ParameterSpec spec = field.getAnnotation(ParameterSpec.class);
            if (spec == null) {
                continue;
            }
            // A field that cannot be read is printed and left out of the map, so setObject will
            // then reject that key as unsupported.
            try {
                mFieldAnnotation.put((String) field.get(null), spec);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public RtcParameters() {
        collectAnnotation();
    }

    /**
     * Unboxes the stored value. A key never set, or one only requested (stored as null), throws
     * NullPointerException, and a value of another type throws ClassCastException.
     */
    public final boolean getBoolean(String name) {
        return (Boolean) getObject(name);
    }

    /**
     * Same rules as getBoolean, applied to Integer values.
     */
    public final int getInteger(String name) {
        return (Integer) getObject(name);
    }

    /**
     * The typed setters all go through setObject, so the spec's type still decides; for example
     * setInteger on a Boolean key fails the type check.
     */
    public final void setInteger(String name, Integer value) {
        setObject(name, value);
    }

    public final void setString(String name, String value) {
        setObject(name, value);
    }

    public final void setBoolean(String name, Boolean value) {
        setObject(name, value);
    }

    /**
     * Checks run in this order: unknown key, then type via isInstance, then the allowed int list,
     * then the allowed string list. The first failure throws IllegalArgumentException naming the
     * key in upper case. For example, KEY_VIDEO_FRAME_RATE with Integer 12 passes the type check
     * but is not among 5, 10, 15, 20 and 25, so it is rejected; the String "15" fails earlier, on
     * type.
     */
    public final void setObject(String name, Object value) {
        Preconditions.checkNotNull(name, "name is null");

        ParameterSpec spec = (ParameterSpec) mFieldAnnotation.get(name);
        if (spec == null) {
            throw new IllegalArgumentException(name.toUpperCase() + " unsupported");
        }

        // Null skips every check, so any known key can be marked as requested.
        if (value != null) {
            // isInstance also accepts subclasses, so any subclass of SurfaceView is valid for
            // KEY_VIDEO_PREVIEW_DISPLAY.
            if (!spec.type().isInstance(value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target type illegal, need " + spec.type().getName() + ".");
            }

            // An empty intValues list allows any value of the type, as with KEY_VIDEO_MAX_BITRATE.
            if (spec.intValues().length > 0) {
                if (!IntArrays.asList(spec.intValues()).contains(value)) {
                    throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(spec.intValues()));
                }
            }

            // Membership is tested with equals against the listed constants, so a String with the
            // same text as MEDIA_CODEC_HARDWARE is accepted.
            if (spec.stringValues().length > 0) {
                if (!Arrays.asList(spec.stringValues()).contains(value)) {
                    throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(spec.stringValues()));
                }
            }
        }

        mMap.put(name, value);
    }

    /**
     * Returns null both for a key never set and for one only requested; containsKey tells the two
     * apart.
     */
    public final Object getObject(String name) {
        return mMap.get(name);
    }

    /**
     * A requested or missing key gives null; a value that is not a String throws
     * ClassCastException.
     */
    public final String getString(String name) {
        return (String) getObject(name);
    }

    public final boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    /**
     * Returns the map's live key view, so removing a key through it also removes the parameter.
     */
    public Set keys() {
        return mMap.keySet();
    }

    public void clear() {
        mMap.clear();
    }

    /**
     * Removing a key that is not present changes nothing.
     */
    public void removeParameters(String key) {
        mMap.remove(key);
    }

    /**
     * Joins entries as key=value separated by semicolons, in insertion order; for example
     * key_video_frame_rate=15;key_net_p2p=true. Requested keys print as key=null, and an empty map
     * gives an empty string.
     */
    public String toString() {
        StringBuilder ss = new StringBuilder();
        for (String s : (Set<String>) mMap.keySet()) {
            ss.append(s);
            ss.append("=");
            ss.append(mMap.get(s));
            ss.append(";");
        }
        // drop the trailing separator
        if (ss.length() > 0) {
            ss.deleteCharAt(ss.length() - 1);
        }
        return ss.toString();
    }
}
