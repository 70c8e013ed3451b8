package com.netease.nimlib.sdk.avchat.model;

/**
 *
 * \if ENGLISH
 * Optional extended configuration
 * \else
 * 可选扩展配置
 * \endif
 */
public class AVChatOptionalConfig{

    /**
     * \if ENGLISH
     * Whether to turn on automatic handling of the proximity sensor
     * \else
     * 是否打开自动处理距离传感器功能开关
     * \endif

     */
    private boolean autoCallProximity;


    /**
     * \if ENGLISH
     * Whether to turn on automatic cropped display mode
     * \else
     * 是否打开自动裁剪显示模式开关
     * \endif

     */
    private boolean autoVideoCrop;
    /**
     * \if ENGLISH
     * Whether to use gravity direction for auto-rotation controls
     * \else
     * 是否使用重力方向自动旋转控制
     * \endif

     */
    private boolean autoVideoRotate;

    /**
     * \if ENGLISH
     * Whether to encode and record the real-time sound for the server side
     * \else
     * 是否服务器端实时录音
     * \endif

     */
    private boolean serverRecordAudio;

    /**
     * \if ENGLISH
     * Whether to record audio/video at the server side
     * \else
     * 是否服务器端录制音视频
     * \endif

     */
    private boolean serverRecordVideo;

    /**
     * \if ENGLISH
     * The default using front camera
     * \else
     * 默认开启前置摄像头
     * \endif

     */
    private boolean defaultFrontCamera;


    /**
     * \if ENGLISH
     * Set the video quality
     * \else
     * 设置视频质量
     * \endif
     *
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatVideoQuality
     */
    private int videoQuality;
    /**
     * \if ENGLISH
     * Whether to join config as audience role
     * \else
     * 是否以观众角色加入
     * \endif

     */
    private boolean audienceRole;
    /**
     * \if ENGLISH
     * Whether to report stuck
     * \else
     * 是否上报卡顿
     * \endif

     */
    private boolean videoFpsReported;

    /**
     * \if ENGLISH
     * Max video bit rate kbps
     * \else
     * 视频最大比特率限制  kbps
     * \endif

     */
    private int videoMaxBitrate;

    /**
     * \if ENGLISH
     * Applied video frame rate
     * \else
     * 视频帧率限制
     * \endif

     */
    private int videoFrameRate;

    /**
     * \if ENGLISH
     * Audio NS mode
     * \else
     * Audio NS模式
     * \endif

     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    private String audioEffectNSMode;

    /**
     * \if ENGLISH
     * Audio Echo Cancel mode
     * \else
     * Audio AEC模式
     * \endif

     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    private String audioEffectAECMode;

    /**
     * \if ENGLISH
     * Audio Automatic gain control
     * \else
     *  Audio AGC模式
     * \endif
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    private String audioEffectAGCMode;

    /**
     * \if ENGLISH
     * Preset rotation angle
     * \else
     * 预设的旋转角度
     * \endif
     */
    private int defaultDeviceRotation;

    /**
     * \if ENGLISH
     * rotation offset angle
     * \else
     * 旋转角度偏移量
     * \endif
     */
    private int deviceRotationFixedOffset;

    /**
     * \if ENGLISH
     * Video encoding mode
     * \else
     *  视频编码模式
     * \endif
     * @see AVChatParameters#MEDIA_CODEC_AUTO
     * @see AVChatParameters#MEDIA_CODEC_HARDWARE
     * @see AVChatParameters#MEDIA_CODEC_SOFTWARE
     */
    private String videoEncoderMode;

    /**
     * \if ENGLISH
     * Video decoding mode
     * \else
     * 视频解码模式
     * \endif
     * @see AVChatParameters#MEDIA_CODEC_AUTO
     * @see AVChatParameters#MEDIA_CODEC_HARDWARE
     * @see AVChatParameters#MEDIA_CODEC_SOFTWARE
     */
    private String videoDecoderMode;

    /**
     * \if ENGLISH
     * Whether to start the Live session mode. False - video conversation
     * \else
     * 是否开启Live会话模式。false - 视频会话
     * \endif
     */

    private boolean live;

    /**
     * \if ENGLISH
     * Live CDN pushing address
     * \else
     * 直播CDN推流地址
     * \endif
     */

    private String liveUrl;



    /**
     * Defaults: proximity handling, crop and rotation on; server recording off; front camera;
     * audience role; stuck reporting on; quality 0; bit rate 0; 15 fps; no preset rotation or
     * offset; automatic codecs. live and liveUrl are not set here, so they start false and null.
     */
    public AVChatOptionalConfig() {
        autoCallProximity = true;
        autoVideoCrop = true;
        autoVideoRotate = true;
        serverRecordVideo = false;
        serverRecordAudio = false;
        defaultFrontCamera = true;
        videoQuality = 0;
        // Joining as audience is the default; a caller must call enableAudienceRole(false) to join
        // in another role.
        audienceRole = true;
        videoFpsReported = true;
        videoMaxBitrate = 0;
        // The three audio modes share one literal that is written out rather than taken from a
        // constant, so changing the default means editing all three lines.
        audioEffectNSMode = "audio_effect_mode_platform_builtin_priority";
        audioEffectAECMode = "audio_effect_mode_platform_builtin_priority";
        audioEffectAGCMode = "audio_effect_mode_platform_builtin_priority";
        defaultDeviceRotation = 0;
        deviceRotationFixedOffset = 0;
        videoEncoderMode = AVChatParameters.MEDIA_CODEC_AUTO;
        videoDecoderMode = AVChatParameters.MEDIA_CODEC_AUTO;
        videoFrameRate = 15;
    }

    /**
     * \if ENGLISH
     * Set whether to turn on automatic handling of the proximity sensor function, enabled by default
     * \param autoCallProximity Whether to enable
     * \else
     * 设置是否打开自动处理距离传感器功能开关
     * \endif
     *
     * @return Object itself
     */
    public AVChatOptionalConfig enableCallProximity(boolean autoCallProximity) {
        // Setters overwrite the stored value and return this so calls can be chained. Only
        // setVideoQuality checks its argument; every other setter stores what it is given.
        this.autoCallProximity = autoCallProximity;
        return this;
    }

    /**
     * \if ENGLISH
     * Set whether to turn on auto cropping display
     * \param autoVideoCrop Whether to enable
     * \return Object itself
     * \else
     * 设置是否打开自动裁剪显示
     * \endif
     */
    public AVChatOptionalConfig enableVideoCrop(boolean autoVideoCrop) {
        this.autoVideoCrop = autoVideoCrop;
        return this;
    }

    /**
     * \if ENGLISH
     * Set whether to use gravity direction for auto-rotation controls
     * \param autoVideoRotate Whether to enable
     * \return Object itself
     * \else
     * 设置是否使用重力方向自动旋转控制
     * \endif

     */
    public AVChatOptionalConfig enableVideoRotate(boolean autoVideoRotate) {
        this.autoVideoRotate = autoVideoRotate;
        return this;
    }

    /**
     * \if ENGLISH
     * \brief Set up the participation role to observer
     * \param isObserver Whether the role is an observer
     * \return Object itself
     * \else
     * \brief 设置参与角色为观察者
     * \endif

     */
    public AVChatOptionalConfig enableAudienceRole(boolean isObserver) {
        // The argument isObserver is stored as audienceRole, so passing true keeps the default.
        audienceRole = isObserver;
        return this;
    }

    /**
     * \if ENGLISH
     * \brief Whether to enable server recording
     * \param isRecording Whether to record
     * \return Object itself
     * \else
     * \brief 设置是否打开服务器录音
     * \endif

     */
    public AVChatOptionalConfig enableServerRecordAudio(boolean isRecording) {
        serverRecordAudio = isRecording;
        return this;
    }

    /**
     * \if ENGLISH
     * \brief Whether to enable server recording
     * \param isRecording Whether to record
     * \return Object itself
     * \else
     * \brief 设置是否打开服务器录制
     * \endif

     */
    public AVChatOptionalConfig enableServerRecordVideo(boolean isRecording) {
        serverRecordVideo = isRecording;
        return this;
    }

    /**
     * \if ENGLISH
     * Default opening of front camera
     * \param defaultFrontCamera Whether to open the front camera
     * \return Object itself
     * \else
     * 默认开启前置摄像头
     * \endif

     */
    public AVChatOptionalConfig setDefaultFrontCamera(boolean defaultFrontCamera) {
        this.defaultFrontCamera = defaultFrontCamera;
        return this;
    }

    /**
     * \if ENGLISH
     * Set the video quality; values outside 0..5 fall back to 0
     * \param videoQuality Video quality
     * \return Object itself
     * \else
     * 设置视频质量，超出0..5范围时使用0
     * \endif
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatVideoQuality
     */
    public AVChatOptionalConfig setVideoQuality(int videoQuality) {
        // Out-of-range values are replaced by 0, not clamped to the nearest end: 6 becomes 0, not
        // 5, and -1 becomes 0.
        if (videoQuality < 0 || videoQuality > 5)
            videoQuality = 0;

        this.videoQuality = videoQuality;
        return this;
    }

    /**
     * \if ENGLISH
     * set whether report stuck state
     * \param videoFpsReported  whether to report
     * \else
     * 设置是否上报卡顿信息,默认上报
     * \endif
     */
    public AVChatOptionalConfig enableVideoFpsReported(boolean videoFpsReported) {
        this.videoFpsReported = videoFpsReported;
        return this;
    }

    /**
     * \if ENGLISH
     * Set video bit rate kbps
     * \param videoMaxBitrate Maximum bit rate
     *
     * \else
     * 设置视频的比特率 kbps
     * \endif
     */
    public AVChatOptionalConfig setVideoMaxBitrate(int videoMaxBitrate) {
        // Stored unchecked, so zero and negative values are kept as given. The unit is kbps per
        // the field doc.
        this.videoMaxBitrate = videoMaxBitrate;
        return this;
    }

    /**
     * \if ENGLISH
     * Set video frame rate
     * \else
     * 设置视频帧率
     * \endif
     */
    public AVChatOptionalConfig setVideoFrameRate(int videoFrameRate) {
        // Unlike setVideoQuality there is no range check; zero or negative rates are stored as
        // given.
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    /**
     * \if ENGLISH
     * get frame rate
     * \else
     * 获取帧率
     * \endif
     * @return int
     */
    public int videoFrameRate() {
        // Returns 15 unless setVideoFrameRate was called.
        return videoFrameRate;
    }

    /**
     * \if ENGLISH
     * Audio NS mode
     * \else
     * Audio NS模式
     * \endif
     * @param audioEffectNSMode NS mode
     * @return Object itself
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    public AVChatOptionalConfig setAudioEffectNSMode(String audioEffectNSMode) {
        // Not compared with any known mode string; null is stored too and later returned by
        // audioEffectNSMode.
        this.audioEffectNSMode = audioEffectNSMode;
        return this;
    }

    /**
     * Returns the builtin-priority literal from the constructor until setAudioEffectNSMode is
     * called.
     */
    public String audioEffectNSMode() {
        return audioEffectNSMode;
    }

    /**
     * \if ENGLISH
     * Audio AEC mode
     * \param audioEffectAECMode AEC mode
     * \return Object itself
     * \else
     * Audio AEC模式
     * \endif
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    public AVChatOptionalConfig setAudioEffectAECMode(String audioEffectAECMode) {
        // Stored unchecked, like the NS mode.
        this.audioEffectAECMode = audioEffectAECMode;
        return this;
    }

    /**
     * \if ENGLISH
     * Audio AGC mode
     * @param audioEffectAGCMode  AGC mode
     * @return AVChatOptionalConfig
     * \else
     * Audio AGC模式
     * \endif
     *
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatNSMode
     */
    public AVChatOptionalConfig setAudioEffectAGCMode(String audioEffectAGCMode) {
        // Stored unchecked, like the NS and AEC modes.
        this.audioEffectAGCMode = audioEffectAGCMode;
        return this;
    }

    /**
     * \if ENGLISH
     * The default angle for video capture
     * \param defaultDeviceRotation The angle
     * \else
     * 视频采集默认角度
     * \endif

     */
    public AVChatOptionalConfig setDefaultDeviceRotation(int defaultDeviceRotation) {
        // The angle is stored as given, with no reduction to 0..359 or rounding to a multiple of
        // 90.
        this.defaultDeviceRotation = defaultDeviceRotation;
        return this;
    }

    /**
     * \if ENGLISH
     * The offset of the angle for video capture
     * \param deviceRotationFixedOffset Offset
     * \else
     * 视频采集角度的偏移量
     * \endif

     */
    public AVChatOptionalConfig setDeviceRotationFixedOffset(int deviceRotationFixedOffset) {
        // Stored unchecked like the default rotation. The offset and the default angle are kept
        // apart and not combined here.
        this.deviceRotationFixedOffset = deviceRotationFixedOffset;
        return this;
    }

    /**
     * \if ENGLISH
     * Set video encoding mode
     * \param videoEncoderMode Encoding mode
     * \else
     * 设置视频编码模式
     * \endif

     */
    public AVChatOptionalConfig setVideoEncoderMode(String videoEncoderMode) {
        // Any string is accepted; it is not compared with the MEDIA_CODEC_* constants the field
        // doc lists.
        this.videoEncoderMode = videoEncoderMode;
        return this;
    }

    /**
     * \if ENGLISH
     * Set whether to enable the live mode
     * \else
     * 设置是否开启直播模式
     * \endif
     *
     */

    public AVChatOptionalConfig enableLive(boolean live) {
        // live starts false because the constructor leaves it at the Java default.
        this.live = live;
        return this;
    }
    /**
     * \if ENGLISH
     * Whether to open the live session model
     * \else
     * 是否开启直播会话模式
     * \endif
     *
     */
    public boolean live(){
        // false unless enableLive(true) was called.
        return live;
    }

    /**
     * \if ENGLISH
     * Set the CDN pushing stream address
     * \else
     * 设置CDN推流的地址
     * \endif

     */
    public AVChatOptionalConfig setLiveUrl(String liveUrl){
        // Stored unchecked; without this call liveUrl stays null.
        this.liveUrl = liveUrl;
        return this;
    }


    /**
     * \if ENGLISH
     * Get CDN pushing stream address
     * \else
     * 获取CDN推流地址
     * \endif
     *
     */
    public String liveUrl(){
        // null unless setLiveUrl was called.
        return liveUrl;
    }


    /**
     * \if ENGLISH
     * Get the video encoding mode
     * \else
     * 获取视频编码模式
     * \endif
     *
     */
    public String videoEncoderMode() {
        return videoEncoderMode;
    }

    /**
     * \if ENGLISH
     * Set video decoding mode
     * \else
     * 设置视频解码模式
     * \endif
     *
     */
    public AVChatOptionalConfig setVideoDecoderMode(String videoDecoderMode) {
        // Same as the encoder mode: stored unchecked, and MEDIA_CODEC_AUTO until changed.
        this.videoDecoderMode = videoDecoderMode;
        return this;
    }

    /**
     * \if ENGLISH
     * Get the video decoder
     * \else
     * 获取视频解码模式
     * \endif
     */
    public String videoDecoderMode() {
        return videoDecoderMode;
    }


    /**
     * \if ENGLISH
     * Get the rotation offset of video capture
     * \else
     * 获取视频采集旋转角度偏移量
     * \endif
     *
     */
    public int deviceRotationFixedOffset(){
        return deviceRotationFixedOffset;
    }

    /**
     * \if ENGLISH
     * Get the default device rotation
     * \else
     * 获取默认旋转角度
     * \endif
     *
     */
    public int defaultDeviceRotation(){
        return defaultDeviceRotation;
    }

    /**
     * \if ENGLISH
     * Get the AGC mode
     * \else
     * 获取AGC模式
     * \endif
     *
     */
    public String audioEffectAGCMode(){
        return audioEffectAGCMode;
    }

    /**
     * \if ENGLISH
     * Gets AEC mode
     * \else
     * 获取AEC 模式
     * \endif
     *
     */
    public String audioEffectAECMode(){
        return audioEffectAECMode;
    }

    /**
     * \if ENGLISH
     * Get the maximum video bit rate
     * \else
     * 获取视频最大比特率
     * \endif
     *
     */
    public int videoMaxBitrate(){
        return videoMaxBitrate;
    }

    /**
     * \if ENGLISH
     * Get the status of the call stuck reported
     * \else
     * 获取是否上报通话卡顿状态
     * \endif
     *
     */
    public boolean videoFpsReported(){
        return videoFpsReported;
    }


    /**
     * \if ENGLISH
     * Get the auto proximity
     * \else
     * 获取是否打开自动处理距离传感器功能
     * \endif
     *
     */
    public boolean autoCallProximity(){
        return autoCallProximity;
    }

    /**
     * \if ENGLISH
     * Get video auto crop
     * \else
     * 获取是否打开自动裁剪显示
     * \endif
     *
     */
    public boolean videoAutoCrop(){
        // Reads autoVideoCrop, which enableVideoCrop writes; the getter name swaps the word order.
        return autoVideoCrop;
    }


    /**
     * \if ENGLISH
     * Get the video directional rotation
     * \else
     * 获取是否使用重力方向自动旋转控制
     * \endif
     *
     */
    public boolean videoAutoRotate(){
        // Reads autoVideoRotate, which enableVideoRotate writes.
        return autoVideoRotate;
    }


    /**
     * \if ENGLISH
     * Whether to enable audio recording
     * \else
     * 是否开启音频录制
     * \endif
     *
     */
    public boolean serverRecordAudio(){
        return serverRecordAudio;
    }


    /**
     * \if ENGLISH
     * Whether to enable video recording
     * \else
     * 是否开启视频录制
     * \endif
     *
     */
    public boolean serverRecordVideo(){
        return serverRecordVideo;
    }

    /**
     * \if ENGLISH
     * Whether the default camera is on front
     * \else
     * 默认摄像头是否前置
     * \endif
     *
     */
    public boolean defaultFrontCamera(){
        return defaultFrontCamera;
    }

    /**
     * \if ENGLISH
     * Get video quality
     * \else
     * 获取视频质量
     * \endif
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatVideoQuality
     */
    public int videoQuality(){
        // Always within 0..5, because only the constructor (0) and setVideoQuality, which replaces
        // anything else by 0, write this field.
        return videoQuality;
    }

    /**
     * \if ENGLISH
     * Whether to join as an audience role
     * \else
     * 是否以观众的角色加入
     * \endif
     *
     */
    public boolean audienceRole() {
        // true unless enableAudienceRole(false) was called.
        return audienceRole;
    }

}
