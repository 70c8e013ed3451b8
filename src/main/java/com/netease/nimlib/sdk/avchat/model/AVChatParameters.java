package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.avchat.util.StaticFieldReader;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import java.util.List;
import java.util.Set;

/**
 * \if ENGLISH
 * Parameter key used by the extension function
 * \else
 * 扩展功能使用的参数key
 * \endif
 *
 */
public class AVChatParameters {

    /**
     * \if ENGLISH
     * Media encoding mode key (app setting valid)
     * \else
     * 媒体编码模式的key(应用设置有效)
     * \endif

     */
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";


    /**
     * \if ENGLISH
     * Media decoding mode key (app setting valid)
     * \else
     * 媒体解码模式的key(应用设置有效)
     * \endif

     */
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";

    /**
     * \if ENGLISH
     * Whether the device supports video hardware encoding, the key (boolean), its value is loaded from the local level of the local level (application settings have no effect)
     * \else
     * 设备是否支持视频硬编码，key(boolean)，该值从local-level的配置加载（应用设置无效）
     * \endif

     */
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";


    /**
     * \if ENGLISH
     * Whether the device supports video hardware decoding, the key (boolean), its value is loaded from the local level of the local level (application settings have no effect)
     * \else
     * \brief 设备是否支持视频硬解码， key(boolean), 该值从local-level的配置加载（应用设置无效）
     * \endif

     */
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";


    /**
     * \if ENGLISH
     * Live auto-crop encoding, key (bool)
     * \else
     * 直播自动裁剪编码，key(bool)
     * \endif
     */
    public static final String KEY_VIDEO_CROP_BEFORE_SEND = "key_video_crop_before_send";

    /**
     * \if ENGLISH
     * Display the key of preview auto-rotation, key(bool). The default value for this key is true
     * \else
     * 显示预览自动旋转，key(bool),此key默认值为true
     * \endif
     */
    public static final String KEY_VIDEO_ROTATE_BEFORE_RENDING = "key_video_rotate_before_rending";


    /**
     * \if ENGLISH
     * Whether to report the key of the stuck,key(int)
     * \else
     * 是否上报卡顿的key,key(int)
     * \endif
     */
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";


    /**
     * \if ENGLISH
     * set the key of the maximum bitrate, key(int)
     * \else
     * 设置最大码率的key,key(int)
     * \endif
     */
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";

    /**
     * \if ENGLISH
     * set the key of the video quality, key(int)
     * \else
     * 设置视频质量的key,key(int)
     * \endif
     *
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatVideoQuality
     */
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";

    /**
     * \if ENGLISH
     * Set live broadcasting CDN pushing address key, source host side is valid, key(String)
     * \else
     * 设置直播CDN推流地址key,源主机端有效,key(String)
     * \endif

     */
    public static final String KEY_SESSION_LIVE_URL = "key_session_live_url";


    /**
     * \if ENGLISH
     * Set image data callback key, key(boolean)
     * \else
     * 设置图像数据回调key,key(boolean)
     * \endif

     */
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * \if ENGLISH
     * Set audio data callback key, key(boolean)
     * \else
     *  设置音频数据回调key,key(boolean)
     * \endif
     */
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * \if ENGLISH
     * Key of the volume of the loudspeaker, key (Int). The maximum is 255
     * \else
     * 设置报告外放音音量key,key(Int),最大为255
     * \endif
     */
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";


    /**
     * \if ENGLISH
     * Audio and video codec automatically selects
     * \else
     * 音视频编解码自动选择
     * \endif
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";


    /**
     * \if ENGLISH
     * Audio and video codec hardware mode
     * \else
     * 音视频编解码硬件模式
     * \endif
     */
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";


    /**
     * \if ENGLISH
     * Audio and video codec software mode
     * \else
     * 音视频编解码软件模式
     * \endif
     */
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";
    
    
    /**
     * Package-private, so classes in this package reach the store directly. setParameters replaces
     * this object rather than refilling it.
     */
    RtcParameters parameters = new RtcParameters();

    /**
     * \if ENGLISH
     * Clear the contents of AVChatParameters
     * \else
     *  清空AVChatParameters 中的内容
     * \endif
     */
    public void clear(){
        // Empties the current store in place. Since getParameters hands out this same object,
        // holders of it see the cleared state.
        parameters.clear();
    }

    /**
     * Returns the live store, not a copy, so changes made through it show up here.
     */
    public RtcParameters getParameters() {
        return parameters;
    }

    public void setParameters(RtcParameters from) {
        // only keys declared as constants of this class are copied
        List<Object> writableParams = StaticFieldReader.readStaticFields(AVChatParameters.class);
        // A fresh store replaces the old one before copying, so earlier contents are dropped, not
        // merged. A reference taken from getParameters before this call keeps pointing at the old
        // store.
        parameters = new RtcParameters();
        Set<String> fromKey = from.keys();
        // A null key set leaves the new store empty. from itself must not be null, as keys() is
        // called on it first.
        if (null != fromKey) {
            for (String key :
                    fromKey) {
                // Keys outside the list are dropped without notice. A source holding the
                // KEY_VIDEO_QUALITY key and a key "x" declared nowhere here yields a store with
                // the KEY_VIDEO_QUALITY entry only.
                if (writableParams.contains(key)) {
                    parameters.setObject(key, from.getObject(key));
                }
            }
        }
    }

    /**
     * Both request methods return this so they can be chained with other calls.
     */
    public final AVChatParameters requestKeys(Set<String> keys) {
        parameters.setRequestKeys(keys);
        return this;
    }

    public final AVChatParameters requestKey(String key) {
        parameters.setRequestKey(key);
        return this;
    }

    public final boolean getBoolean(String key){
        return parameters.getBoolean(key);
    }
    public final int getInteger(String key){
        return parameters.getInteger(key);
    }
    public final String getString(String key){
        return parameters.getString(key);
    }
    /**
     * The setters take boxed values, so a null Integer or Boolean is passed on to RtcParameters
     * unchanged.
     */
    public final void setInteger(String key, Integer value){
        parameters.setInteger(key, value);
    }
    public final void setBoolean(String key, Boolean value){
        parameters.setBoolean(key, value);
    }
    public final void setString(String key, String value){
        parameters.setString(key, value);
    }
    public final boolean containsKey(String key){
        return parameters.containsKey(key);
    }

}
