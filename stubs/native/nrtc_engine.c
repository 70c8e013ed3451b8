/*
 * Stand-in for the RTC media engine's native library (libnrtc_engine.so), which can't be had.
 * It holds the natives of OrcTrace, CPUInfo, VoiceEngineNative, VideoNative, RecEngineNative and
 * VideoHwEncoder. There are no codecs, devices or renderers: the voice engine keeps the state
 * Java reads back and hands recorded frames on as packets, the video engine hands captured frames
 * on as encoded ones, its decoder takes a received packet's frame as it is, and snapshots come
 * from the last frame (they fail before there is one); the recorder writes raw audio and video
 * files. Every call back into Java is made on the calling thread, as the Java side expects. While
 * it hands a packet on to be sent it holds the monitor of the sending VoiceEngineNative or
 * VideoSender: that is how the network stand-in (nrtc_network.c) knows which user sends.
 *
 * Build (from the repo root):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libnrtc_engine.so stubs/native/nrtc_engine.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

#define HANDLE(h) ((void *) (intptr_t) (h))

/* ---------------------------------------------------------------- OrcTrace */

static FILE *trace_file;
static int trace_filter = 3;

static void trace(JNIEnv *env, int level, char mark, jstring tag, jlong id, jstring text) {
    const char *t, *s;
    char stamp[32];
    time_t now = time(NULL);
    if (!trace_file || trace_filter == 0 || level < trace_filter || !tag || !text) return;
    t = (*env)->GetStringUTFChars(env, tag, NULL);
    s = (*env)->GetStringUTFChars(env, text, NULL);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", localtime(&now));
    pthread_mutex_lock(&mu);
    if (trace_file) {
        fprintf(trace_file, "%s %c/%s(%lld): %s\n", stamp, mark, t, (long long) id, s);
        fflush(trace_file);
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, tag, t);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_create(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_dispose(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    if (trace_file) fclose(trace_file);
    trace_file = NULL;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_info(JNIEnv *env, jclass c, jstring tag, jlong id,
                                                                 jstring text) {
    trace(env, 3, 'I', tag, id, text);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_error(JNIEnv *env, jclass c, jstring tag, jlong id,
                                                                  jstring text) {
    trace(env, 5, 'E', tag, id, text);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_debug(JNIEnv *env, jclass c, jstring tag, jlong id,
                                                                  jstring text) {
    trace(env, 2, 'D', tag, id, text);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_setTraceFilter(JNIEnv *env, jclass c, jint level) {
    trace_filter = level;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_trace_OrcTrace_setTraceFile(JNIEnv *env, jclass c, jstring path,
                                                                         jboolean multi_thread) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&mu);
    if (trace_file) fclose(trace_file);
    trace_file = p ? fopen(p, "a") : NULL;
    pthread_mutex_unlock(&mu);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

/* ---------------------------------------------------------------- CPUInfo */

JNIEXPORT jint JNICALL Java_com_netease_nrtc_util_device_CPUInfo_getCpuCount(JNIEnv *env, jclass c) {
    return (jint) sysconf(_SC_NPROCESSORS_CONF);
}

/* The families as HardwareLevel reads them: 1 arm, 2 x86, 4 arm64, 5 x86_64, 0 other. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_util_device_CPUInfo_getCpuFamily(JNIEnv *env, jclass c) {
#if defined(__aarch64__)
    return 4;
#elif defined(__arm__)
    return 1;
#elif defined(__x86_64__)
    return 5;
#elif defined(__i386__)
    return 2;
#else
    return 0;
#endif
}

/* Bit 0 on arm is ARMv7, on arm64 FP; bit 1 on arm64 is ASIMD. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_util_device_CPUInfo_getCpuFeatures(JNIEnv *env, jclass c) {
#if defined(__aarch64__)
    return 3;
#elif defined(__arm__) && __ARM_ARCH >= 7
    return 1;
#else
    return 0;
#endif
}

/* ---------------------------------------------------------------- RecEngineNative */

#define MAX_RECS 8

typedef struct {
    FILE *audio, *video;
} rec_t;

static rec_t *recs[MAX_RECS];

/* Appends to a live recorder's audio or video file; handles already disposed are ignored. */
static void rec_write(jlong handle, int video, const void *data, size_t len) {
    int i;
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAX_RECS; i++)
        if (handle && recs[i] == HANDLE(handle)) fwrite(data, 1, len, video ? recs[i]->video : recs[i]->audio);
    pthread_mutex_unlock(&mu);
}

/* The argument is the directory the recording goes to (RecordEngine.start). */
JNIEXPORT jlong JNICALL Java_com_netease_nrtc_rec_RecEngineNative_create(JNIEnv *env, jobject thiz, jstring dir) {
    char path[1024];
    rec_t *r;
    const char *d;
    int i;
    if (!dir) return 0;
    r = calloc(1, sizeof(rec_t));
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, sizeof(path), "%s/audio.pcm", d);
    r->audio = fopen(path, "wb");
    snprintf(path, sizeof(path), "%s/video.yuv", d);
    r->video = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, dir, d);
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAX_RECS && recs[i]; i++) {
    }
    if (i < MAX_RECS && r->audio && r->video) recs[i] = r;
    pthread_mutex_unlock(&mu);
    if (i < MAX_RECS && r->audio && r->video) return (jlong) (intptr_t) r;
    if (r->audio) fclose(r->audio);
    if (r->video) fclose(r->video);
    free(r);
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_rec_RecEngineNative_dispose(JNIEnv *env, jobject thiz) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativeRecEngine", "J");
    jlong handle = (*env)->GetLongField(env, thiz, f);
    int i;
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAX_RECS; i++) {
        if (handle && recs[i] == HANDLE(handle)) {
            fclose(recs[i]->audio);
            fclose(recs[i]->video);
            free(recs[i]);
            recs[i] = NULL;
        }
    }
    pthread_mutex_unlock(&mu);
}

/* ---------------------------------------------------------------- VoiceEngineNative */

#define MAX_CHANNELS 32

typedef struct {
    jlong uid;
    int receiving, playing, packets;
} channel_t;

typedef struct {
    jobject self;
    int sending, muted, report, frames, sent, channels;
    jlong rec;
    channel_t channel[MAX_CHANNELS];
} voice_t;

static channel_t *find_channel(voice_t *v, jlong uid) {
    int i;
    for (i = 0; i < v->channels; i++)
        if (v->channel[i].uid == uid) return &v->channel[i];
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_create(JNIEnv *env, jobject thiz) {
    voice_t *v = calloc(1, sizeof(voice_t));
    v->self = (*env)->NewGlobalRef(env, thiz);
    return (jlong) (intptr_t) v;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_init(JNIEnv *env, jobject thiz, jlong h,
        jboolean aec, jboolean agc, jboolean ns, jboolean report, jint frame_ms, jint rate) {
    return h ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_dispose(JNIEnv *env, jobject thiz, jlong h) {
    voice_t *v = HANDLE(h);
    if (!v) return;
    (*env)->DeleteGlobalRef(env, v->self);
    free(v);
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_receivePacket(JNIEnv *env, jobject thiz,
        jlong h, jlong uid, jbyteArray data, jint offset, jint length, jlong timestamp) {
    voice_t *v = HANDLE(h);
    channel_t *ch;
    int ok;
    if (!v) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    ch = find_channel(v, uid);
    ok = ch && ch->receiving;
    if (ok) ch->packets++;
    pthread_mutex_unlock(&mu);
    return ok;
}

/* One 10 ms frame of 16-bit mono from the recorder: recorded to file, sent as a packet unless
 * muted, and every 100 ms reported as the local speaker's level. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_recordDataIsAvailable2(JNIEnv *env,
        jobject thiz, jlong h, jbyteArray data, jint size, jint offset, jint channels, jint rate, jint timestamp) {
    voice_t *v = HANDLE(h);
    int send, report, muted, i, peak = 0;
    jlong rec;
    jbyte *frame;
    if (!v || !data || size <= 0 || offset < 0 || offset + size > (*env)->GetArrayLength(env, data)) return -1;
    frame = malloc(size);
    (*env)->GetByteArrayRegion(env, data, offset, size, frame);
    pthread_mutex_lock(&mu);
    v->frames++;
    muted = v->muted;
    send = v->sending && !muted;
    report = v->report && v->frames % 10 == 0;
    rec = v->rec;
    if (send) v->sent++;
    pthread_mutex_unlock(&mu);
    if (rec) rec_write(rec, 0, frame, size);
    if (send) {
        jbyteArray packet = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, packet, 0, size, frame);
        (*env)->MonitorEnter(env, v->self);
        (*env)->CallVoidMethod(env, v->self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->self),
                               "sendPacket", "([BII)V"), packet, 0, size);
        (*env)->MonitorExit(env, v->self);
        (*env)->DeleteLocalRef(env, packet);
    }
    if (report && !(*env)->ExceptionCheck(env)) {
        jlongArray ids = (*env)->NewLongArray(env, 1);
        jintArray levels = (*env)->NewIntArray(env, 1);
        jlong local = 0;
        for (i = 0; !muted && i + 1 < size; i += 2) {
            int sample = (int16_t) ((uint8_t) frame[i] | ((uint8_t) frame[i + 1] << 8));
            if (abs(sample) > peak) peak = abs(sample);
        }
        (*env)->SetLongArrayRegion(env, ids, 0, 1, &local);
        (*env)->SetIntArrayRegion(env, levels, 0, 1, &peak);
        (*env)->CallVoidMethod(env, v->self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->self),
                               "onReportSpeaker", "(I[J[II)V"), 1, ids, levels, peak);
        (*env)->DeleteLocalRef(env, ids);
        (*env)->DeleteLocalRef(env, levels);
    }
    free(frame);
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setRecordDelayMs(JNIEnv *env, jobject thiz,
        jlong h, jint delay) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_createChannel(JNIEnv *env, jobject thiz,
        jlong h, jlong uid) {
    voice_t *v = HANDLE(h);
    if (!v) return;
    pthread_mutex_lock(&mu);
    if (!find_channel(v, uid) && v->channels < MAX_CHANNELS) {
        memset(&v->channel[v->channels], 0, sizeof(channel_t));
        v->channel[v->channels++].uid = uid;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_deleteChannel(JNIEnv *env, jobject thiz,
        jlong h, jlong uid) {
    voice_t *v = HANDLE(h);
    channel_t *ch;
    if (!v) return;
    pthread_mutex_lock(&mu);
    ch = find_channel(v, uid);
    if (ch) *ch = v->channel[--v->channels];
    pthread_mutex_unlock(&mu);
}

/* Sets one flag of the user's channel: which 0 receiving, 1 playing. -1 without a channel. */
static jint set_channel(jlong h, jlong uid, int which, int on) {
    voice_t *v = HANDLE(h);
    channel_t *ch;
    if (!v) return -1;
    pthread_mutex_lock(&mu);
    ch = find_channel(v, uid);
    if (ch && which == 0) ch->receiving = on;
    if (ch && which == 1) ch->playing = on;
    pthread_mutex_unlock(&mu);
    return ch ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_startReceiving(JNIEnv *env, jobject thiz,
        jlong h, jlong uid) {
    return set_channel(h, uid, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_stopReceiving(JNIEnv *env, jobject thiz,
        jlong h, jlong uid) {
    return set_channel(h, uid, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_startPlayoutOnChannel(JNIEnv *env,
        jobject thiz, jlong h, jlong uid) {
    return set_channel(h, uid, 1, 1);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_stopPlayoutOnChannel(JNIEnv *env,
        jobject thiz, jlong h, jlong uid) {
    return set_channel(h, uid, 1, 0);
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_playing(JNIEnv *env, jobject thiz,
        jlong h, jlong uid) {
    voice_t *v = HANDLE(h);
    channel_t *ch;
    int playing;
    if (!v) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    ch = find_channel(v, uid);
    playing = ch && ch->playing;
    pthread_mutex_unlock(&mu);
    return playing;
}

/* Playout of every channel at once. */
static jint set_playout(jlong h, int on) {
    voice_t *v = HANDLE(h);
    int i;
    if (!v) return -1;
    pthread_mutex_lock(&mu);
    for (i = 0; i < v->channels; i++) v->channel[i].playing = on;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_startPlayout(JNIEnv *env, jobject thiz,
        jlong h) {
    return set_playout(h, 1);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_stopPlayout(JNIEnv *env, jobject thiz,
        jlong h) {
    return set_playout(h, 0);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_startSend(JNIEnv *env, jobject thiz, jlong h) {
    voice_t *v = HANDLE(h);
    if (!v) return -1;
    v->sending = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_stopSend(JNIEnv *env, jobject thiz, jlong h) {
    voice_t *v = HANDLE(h);
    if (!v) return -1;
    v->sending = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setMute(JNIEnv *env, jobject thiz, jlong h,
        jboolean on) {
    voice_t *v = HANDLE(h);
    if (v) v->muted = on;
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_isMute(JNIEnv *env, jobject thiz,
        jlong h) {
    voice_t *v = HANDLE(h);
    return v && v->muted;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setAecmMode(JNIEnv *env, jobject thiz,
        jlong h, jint mode) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setSendCodecRate(JNIEnv *env, jobject thiz,
        jlong h, jlong rate) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setSendCodec(JNIEnv *env, jobject thiz,
        jlong h, jshort payload_type, jlong sample_rate, jshort packet_size, jshort channels, jlong bitrate) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setEngineManualMode(JNIEnv *env,
        jobject thiz, jlong h, jshort payload_type, jlong sample_rate) {
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_adjustPacketSize(JNIEnv *env, jobject thiz,
        jlong h, jboolean up) {
    return 0;
}

/* gap, out (packets received) and freeze of one channel. */
JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_getReceiveChannelStatistics(JNIEnv *env,
        jobject thiz, jlong h, jlong uid, jintArray state) {
    voice_t *v = HANDLE(h);
    channel_t *ch;
    jint stats[3] = {0, 0, 0};
    if (!v || !state || (*env)->GetArrayLength(env, state) < 3) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    ch = find_channel(v, uid);
    if (ch) stats[1] = ch->packets;
    pthread_mutex_unlock(&mu);
    if (ch) (*env)->SetIntArrayRegion(env, state, 0, 3, stats);
    return ch != NULL;
}

/* Frames recorded and packets sent. */
JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_getSendChannelStatistics(JNIEnv *env,
        jobject thiz, jlong h, jintArray state) {
    voice_t *v = HANDLE(h);
    jint stats[2];
    if (!v || !state || (*env)->GetArrayLength(env, state) < 2) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    stats[0] = v->frames;
    stats[1] = v->sent;
    pthread_mutex_unlock(&mu);
    (*env)->SetIntArrayRegion(env, state, 0, 2, stats);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_setRecTransport(JNIEnv *env, jobject thiz,
        jlong h, jlong rec) {
    voice_t *v = HANDLE(h);
    if (v) v->rec = rec;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_enableBuiltInAec(JNIEnv *env, jobject thiz,
        jlong h, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_enableBuiltInAgc(JNIEnv *env, jobject thiz,
        jlong h, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_enableBuiltInNs(JNIEnv *env, jobject thiz,
        jlong h, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_enableReportSpeaker(JNIEnv *env,
        jobject thiz, jlong h, jboolean enable) {
    voice_t *v = HANDLE(h);
    if (v) v->report = enable;
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_isReportSpeaker(JNIEnv *env,
        jobject thiz, jlong h) {
    voice_t *v = HANDLE(h);
    return v && v->report;
}

/* ---------------------------------------------------------------- VideoNative */

typedef struct {
    jobject sender, shooter;
    int fps, key, frames;
    jlong rec;
    jbyte *frame; /* the last captured (sender) or rendered (receiver) frame */
    int frame_len, frame_width, frame_height;
} video_t;

static void keep_frame(video_t *v, const void *data, int len, int width, int height) {
    v->frame = realloc(v->frame, len);
    memcpy(v->frame, data, len);
    v->frame_len = len;
    v->frame_width = width;
    v->frame_height = height;
}

static void set_ref(JNIEnv *env, jobject *ref, jobject o) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = o ? (*env)->NewGlobalRef(env, o) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_video2_VideoNative_create(JNIEnv *env, jobject thiz) {
    video_t *v = calloc(1, sizeof(video_t));
    v->fps = 15;
    return (jlong) (intptr_t) v;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_dispose(JNIEnv *env, jobject thiz, jlong h) {
    video_t *v = HANDLE(h);
    if (!v) return;
    set_ref(env, &v->sender, NULL);
    set_ref(env, &v->shooter, NULL);
    free(v->frame);
    free(v);
}

/* Arguments as VideoSender passes them: codec, crop size, fps, bitrate, max bitrate, hardware
 * level, codec parameters. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_registerSendCodec(JNIEnv *env, jobject thiz,
        jlong h, jint codec, jint width, jint height, jfloat fps, jint bitrate, jint max_bitrate, jint hw_level,
        jstring params) {
    video_t *v = HANDLE(h);
    if (!v || width <= 0 || height <= 0) return -1;
    v->fps = fps >= 1 ? (int) fps : 1;
    v->key = 1;
    return 0;
}

/* Arguments as VideoReceiver passes them: codec, width, height. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_registerReceiveCodec(JNIEnv *env, jobject thiz,
        jlong h, jint codec, jint width, jint height) {
    video_t *v = HANDLE(h);
    return v && width > 0 && height > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_setBitrate(JNIEnv *env, jobject thiz, jlong h,
        jint bitrate) {
    return h ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_setFramerate(JNIEnv *env, jobject thiz, jlong h,
        jint fps) {
    video_t *v = HANDLE(h);
    if (!v || fps <= 0) return -1;
    v->fps = fps;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_requestKeyFrame(JNIEnv *env, jobject thiz,
        jlong h) {
    video_t *v = HANDLE(h);
    if (!v) return -1;
    v->key = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_setRecTransport(JNIEnv *env, jobject thiz,
        jlong h, jlong rec) {
    video_t *v = HANDLE(h);
    if (v) v->rec = rec;
}

/* Decodes and renders one remote frame: the stand-in keeps it for snapshots. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_onRemoteFrameRending2(JNIEnv *env, jobject thiz,
        jlong h, jobject buffer, jint length, jboolean key, jint width, jint height, jint rotation) {
    video_t *v = HANDLE(h);
    void *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!v || !buffer || length <= 0 || width <= 0 || height <= 0) return -1;
    if (data) {
        keep_frame(v, data, length, width, height);
    } else {
        jbyteArray array = (*env)->CallObjectMethod(env, buffer,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "array", "()[B"));
        jbyte *bytes;
        if ((*env)->ExceptionCheck(env) || !array || (*env)->GetArrayLength(env, array) < length) return -1;
        bytes = (*env)->GetByteArrayElements(env, array, NULL);
        keep_frame(v, bytes, length, width, height);
        (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    }
    v->frames++;
    return 0;
}

/* Arguments as VideoSender passes them: buffer, length, width, height, format, rotation, device
 * width, device height. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_onFrameCaptured(JNIEnv *env, jobject thiz,
        jlong h, jbyteArray buffer, jint length, jint width, jint height, jint format, jint rotation,
        jint device_width, jint device_height) {
    video_t *v = HANDLE(h);
    jbyte *bytes;
    if (!v || !buffer || length <= 0 || width <= 0 || height <= 0
        || length > (*env)->GetArrayLength(env, buffer)) return -1;
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    keep_frame(v, bytes, length, width, height);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return 0;
}

/* Hands the last captured frame to the sender as the encoded one, a key frame every two seconds
 * or when asked. Arguments as VideoSender passes them: encode delay, orientation, mirror. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_encodeCaptureFrame(JNIEnv *env, jobject thiz,
        jlong h, jlong delay_ms, jint orientation, jboolean mirror) {
    video_t *v = HANDLE(h);
    jobject buffer;
    int key;
    if (!v || !v->frame || !v->sender) return -1;
    key = v->key || v->frames % (2 * v->fps) == 0;
    v->key = 0;
    if (v->rec) rec_write(v->rec, 1, v->frame, v->frame_len);
    buffer = (*env)->NewDirectByteBuffer(env, v->frame, v->frame_len);
    (*env)->MonitorEnter(env, v->sender);
    (*env)->CallIntMethod(env, v->sender, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->sender),
                          "onEncoded", "(Ljava/nio/ByteBuffer;IBBJJZI)I"), buffer, v->frame_len, (jbyte) key,
                          (jbyte) 0, (jlong) v->frames * 1000 / v->fps, (jlong) 0, JNI_FALSE, orientation);
    (*env)->MonitorExit(env, v->sender);
    (*env)->DeleteLocalRef(env, buffer);
    v->frames++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_video2_VideoNative_renderCaptureFrame(JNIEnv *env, jobject thiz,
        jlong h, jint rotation, jboolean mirror) {
    video_t *v = HANDLE(h);
    return v && v->frame ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_registerSender(JNIEnv *env, jobject thiz,
        jlong h, jobject callback) {
    video_t *v = HANDLE(h);
    if (v) set_ref(env, &v->sender, callback);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_registerRender(JNIEnv *env, jobject thiz,
        jlong h, jlong renderer) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_registerSnapshooter(JNIEnv *env, jobject thiz,
        jlong h, jobject shooter) {
    video_t *v = HANDLE(h);
    if (v) set_ref(env, &v->shooter, shooter);
}

/* Answers with the last frame as RGB_565 grey from its luma plane, at the frame's size; with no
 * frame yet, the snapshot fails. */
JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_snapshot(JNIEnv *env, jobject thiz, jlong h) {
    video_t *v = HANDLE(h);
    int width, height, i, has_frame;
    uint16_t *pixels;
    jobject buffer;
    if (!v || !v->shooter) return;
    has_frame = v->frame && v->frame_len >= v->frame_width * v->frame_height;
    width = v->frame_width;
    height = v->frame_height;
    pixels = calloc((size_t) width * height, 2);
    for (i = 0; has_frame && i < width * height; i++) {
        uint8_t y = (uint8_t) v->frame[i];
        pixels[i] = (uint16_t) (((y >> 3) << 11) | ((y >> 2) << 5) | (y >> 3));
    }
    buffer = has_frame ? (*env)->NewDirectByteBuffer(env, pixels, (jlong) width * height * 2) : NULL;
    (*env)->CallVoidMethod(env, v->shooter, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->shooter),
                           "onSnapshotData", "(ZLjava/nio/ByteBuffer;II)V"), (jboolean) has_frame, buffer, width,
                           height);
    if (buffer) (*env)->DeleteLocalRef(env, buffer);
    free(pixels);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_encodeRawData(JNIEnv *env, jobject thiz, jlong h,
        jboolean open) {
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_VideoNative_setVideoHwAcceleration(JNIEnv *env, jobject thiz,
        jlong h, jobject egl_context) {
}

/* ---------------------------------------------------------------- VideoHwEncoder */

/* Pumps a MediaCodec encoder run by native code; the stand-in runs none. */
JNIEXPORT void JNICALL Java_com_netease_nrtc_video2_codec_VideoHwEncoder_nativeDeliverPendingOutputs(JNIEnv *env,
        jclass c, jlong context) {
}
