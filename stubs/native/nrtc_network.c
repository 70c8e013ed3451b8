/*
 * Stand-in for the RTC media engine's network library (libnrtc_network.so), which can't be had.
 * It holds the natives of com.netease.nrtc.net.Netlib. Each Netlib.init is one user; users that
 * log in to the same channel in this process see each other, and the audio and video one sends
 * reach the channel's other users through cb_audio_recv and cb_video_recv. No media leaves the
 * process; a proxy set by the app (NRtc.setNetworkProxy) only gets the connection that opens the
 * media link. Answers reach net_callback from one native thread, in order, each after the Java
 * call that caused it has returned (the thread first takes the monitors of the NetEngine and its
 * listener). Like a congested link, it drops media to a user who has 8 packets of that kind still
 * waiting.
 *
 * Build (from the repo root):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libnrtc_network.so stubs/native/nrtc_network.c \
 *       stubs/native/callback_queue.c -lpthread
 */
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "callback_queue.h"

#define MAX_USERS 32
#define PROTOCOL_VERSION 13
#define MAX_QUEUED 8

enum { EV_AUDIO, EV_VIDEO, EV_LOGIN, EV_CONNECTED, EV_JOIN, EV_LEAVE, EV_LOGOUT, EV_START_LIVE, EV_STOP_LIVE,
       EV_NOTIFY };

typedef struct {
    int used, gen, logged_in, multi, host, live, mode;
    jobject cb, owner; /* the net_callback and, for a NetEngine, its listener (global refs) */
    jobject voice, video; /* the listener's VoiceEngineNative and VideoSender (global refs) */
    jlong uid, rx, tx;
    int sent[2], queued[2]; /* audio and video packets sent, and queued to this user */
    char channel[128];
    int audio_parameter, video_parameter, video_resolution, net_type, os_type, screen;
} user_t;

static user_t users[MAX_USERS];
static jclass thread_class;
static jmethodID holds_lock;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    thread_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Thread"));
    holds_lock = (*env)->GetStaticMethodID(env, thread_class, "holdsLock", "(Ljava/lang/Object;)Z");
    return JNI_VERSION_1_6;
}

static int holds(JNIEnv *env, jobject o) {
    int held = o && (*env)->CallStaticBooleanMethod(env, thread_class, holds_lock, o);
    return !(*env)->ExceptionCheck(env) && held;
}

/* The user whose NetEngine (or its listener) the calling thread has locked, or whose voice engine
 * or video sender (the engine stand-in locks them while it hands their packets on), else the only
 * user in the wanted login state but uid `skip`; NULL when that user is not in the wanted state.
 * Called with mu held. */
static user_t *caller(JNIEnv *env, int logged_in, jlong skip) {
    user_t *only = NULL;
    int i, n = 0;
    for (i = 0; i < MAX_USERS; i++) {
        user_t *u = &users[i];
        if (!u->used) continue;
        if (holds(env, u->cb) || holds(env, u->owner) || holds(env, u->voice) || holds(env, u->video))
            return u->logged_in == logged_in ? u : NULL;
        if (u->logged_in == logged_in && u->uid != skip) { only = u; n++; }
    }
    return n == 1 ? only : NULL;
}

/* The event's data is a string argument, or the bytes of a notify or of a media packet. A packet
 * goes on with the sender's uid, its count among the sender's packets of that kind (VideoReceiver's
 * frame index; for audio, a timestamp of 10 ms a packet) and its length, where NetEngine hands them
 * on. The thread first takes the monitors of the user's listener (RtcEngineImpl) and NetEngine, in
 * the Java side's order. */
void deliver(JNIEnv *env, event_t *e) {
    jobject cb = NULL, owner = NULL;
    jstring s;
    jbyteArray bytes;
    int media = e->kind == EV_AUDIO || e->kind == EV_VIDEO;
    pthread_mutex_lock(&mu);
    if (users[e->slot].used && users[e->slot].gen == e->gen) {
        if (media) users[e->slot].queued[e->kind]--;
        cb = (*env)->NewLocalRef(env, users[e->slot].cb);
        if (users[e->slot].owner) owner = (*env)->NewLocalRef(env, users[e->slot].owner);
    }
    pthread_mutex_unlock(&mu);
    if (!cb) return;
    if (owner) (*env)->MonitorEnter(env, owner);
    (*env)->MonitorEnter(env, cb);
    bytes = media || e->kind == EV_NOTIFY ? (*env)->NewByteArray(env, e->len) : NULL;
    s = !bytes && e->data ? (*env)->NewStringUTF(env, e->data) : NULL;
    if (bytes) (*env)->SetByteArrayRegion(env, bytes, 0, e->len, (jbyte *) e->data);
    switch (e->kind) {
    case EV_AUDIO: call(env, cb, "cb_audio_recv", "([BJII)I", bytes, e->uid, e->code * 10, e->len); break;
    case EV_VIDEO: call(env, cb, "cb_video_recv", "([BJIII)I", bytes, e->uid, e->code, e->len, 0); break;
    case EV_LOGIN: call(env, cb, "cb_login", "(Ljava/lang/String;)I", s); break;
    case EV_CONNECTED: call(env, cb, "cb_connected", "(Ljava/lang/String;)I", s); break;
    case EV_JOIN: call(env, cb, "cb_user_join", "(JLjava/lang/String;)I", e->uid, s); break;
    case EV_LEAVE: call(env, cb, "cb_user_leave", "(JI)I", e->uid, e->code); break;
    case EV_LOGOUT: call(env, cb, "cb_logout_finish_callback", "()I"); break;
    case EV_START_LIVE: call(env, cb, "cb_start_live", "(I)V", e->code); break;
    case EV_STOP_LIVE: call(env, cb, "cb_stop_live", "(I)V", e->code); break;
    case EV_NOTIFY: call(env, cb, "cb_app_notify_recv", "([BJ)I", bytes, e->uid); break;
    }
    if (s) (*env)->DeleteLocalRef(env, s);
    if (bytes) (*env)->DeleteLocalRef(env, bytes);
    (*env)->MonitorExit(env, cb);
    if (owner) (*env)->MonitorExit(env, owner);
    (*env)->DeleteLocalRef(env, cb);
    if (owner) (*env)->DeleteLocalRef(env, owner);
}

/* Queues a callback for user u. Called with mu held. */
static void post(user_t *u, int kind, jlong uid, int code, const char *data, int len) {
    post_event((int) (u - users), u->gen, kind, uid, code, data, len);
}

static int same_channel(user_t *a, user_t *b) {
    return a != b && a->used && b->used && a->logged_in && b->logged_in && a->channel[0]
           && strcmp(a->channel, b->channel) == 0;
}

static void post_login(user_t *u, int code) {
    char s[400];
    if (code == 200)
        snprintf(s, sizeof(s), "code=200,audioFileName=%s-%lld.aac,videoFileName=%s-%lld.mp4",
                 u->channel, (long long) u->uid, u->channel, (long long) u->uid);
    else
        snprintf(s, sizeof(s), "code=%d", code);
    post(u, EV_LOGIN, 0, 0, s, -1);
}

/* The 1:1 call parameters that u gets about its peer p. */
static void post_connected(user_t *u, user_t *p) {
    char s[400];
    snprintf(s, sizeof(s), "video_parameter=%d,audio_parameter=%d,video_resolution=%d,voip_mode=%d,"
             "clientid=%lld,my_protocal_version=%d,other_protocal_version=%d,other_net_type=%d,"
             "other_screen_resolution=%d,other_os_type=%d", p->video_parameter, p->audio_parameter,
             p->video_resolution, u->mode, (long long) u->uid, PROTOCOL_VERSION, PROTOCOL_VERSION,
             p->net_type, p->screen, p->os_type);
    post(u, EV_CONNECTED, 0, 0, s, -1);
}

static void post_join(user_t *u, user_t *p) {
    char s[64];
    snprintf(s, sizeof(s), "net_version=%d,join_type=0", PROTOCOL_VERSION);
    post(u, EV_JOIN, p->uid, 0, s, -1);
}

/* Takes u out of its channel; the others get cb_user_leave. Called with mu held. */
static void leave_channel(user_t *u) {
    int i;
    for (i = 0; i < MAX_USERS; i++)
        if (same_channel(&users[i], u)) post(&users[i], EV_LEAVE, u->uid, 0, NULL, 0);
    u->channel[0] = 0;
}

static jint get_int(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!f) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return sig[0] == 'Z' ? (*env)->GetBooleanField(env, o, f) : (*env)->GetIntField(env, o, f);
}

static void get_string(JNIEnv *env, jobject o, const char *name, char *buf, size_t size) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, "Ljava/lang/String;");
    jstring s = f ? (*env)->GetObjectField(env, o, f) : NULL;
    (*env)->DeleteLocalRef(env, c);
    buf[0] = 0;
    if (!f) (*env)->ExceptionClear(env);
    if (s) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
}

/* The media link goes through the app's proxy (net_proxy_* of net_config) when one is set: the
 * stand-in connects to "host:port" and, for socks5, sends the greeting offering no authentication
 * or, with a user name, user/password. 0 when the proxy took the connection. */
static int proxy_connect(const char *scheme, const char *address, int with_user) {
    char host[256];
    const char *colon = strrchr(address, ':');
    unsigned char greeting[3] = {5, 1, with_user ? 2 : 0};
    struct addrinfo hints, *found, *ai;
    int fd = -1;
    if (!colon || colon == address || colon - address >= (long) sizeof(host)) return -1;
    memcpy(host, address, colon - address);
    host[colon - address] = 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &found) != 0) return -1;
    for (ai = found; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    if (fd < 0) return -1;
    if (strcmp(scheme, "socks5") == 0 && send(fd, greeting, sizeof(greeting), MSG_NOSIGNAL) != sizeof(greeting)) {
        close(fd);
        return -1;
    }
    close(fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_version(JNIEnv *env, jclass c) {
    return PROTOCOL_VERSION;
}

/* The object field `name` of o, or NULL. */
static jobject get_object(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = o ? (*env)->GetObjectClass(env, o) : NULL;
    jfieldID f = c ? (*env)->GetFieldID(env, c, name, sig) : NULL;
    if (c && !f) (*env)->ExceptionClear(env);
    return f ? (*env)->GetObjectField(env, o, f) : NULL;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_init(JNIEnv *env, jclass c, jobject callback,
                                                            jobject parameter, jobject result) {
    jobject owner, voice, video;
    int i;
    if (!callback) return -1;
    owner = get_object(env, callback, "listener", "Lcom/netease/nrtc/net/NetEngine$NetEngineListener;");
    voice = get_object(env, get_object(env, owner, "voiceEngine", "Lcom/netease/nrtc/voice/VoiceEngineImpl;"),
                       "nativeEngine", "Lcom/netease/nrtc/voice/VoiceEngineNative;");
    video = get_object(env, get_object(env, owner, "videoEngine", "Lcom/netease/nrtc/video2/engine/VideoEngine;"),
                       "engineImpl", "Lcom/netease/nrtc/video2/receiver/VideoReceiverControl;");
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAX_USERS && users[i].used; i++) {
    }
    if (i < MAX_USERS) {
        user_t *u = &users[i];
        int gen = u->gen + 1;
        memset(u, 0, sizeof(*u));
        u->used = 1;
        u->gen = gen;
        u->cb = (*env)->NewGlobalRef(env, callback);
        u->owner = owner ? (*env)->NewGlobalRef(env, owner) : NULL;
        u->voice = voice ? (*env)->NewGlobalRef(env, voice) : NULL;
        u->video = video ? (*env)->NewGlobalRef(env, video) : NULL;
    }
    pthread_mutex_unlock(&mu);
    return i < MAX_USERS ? i + 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_uninit(JNIEnv *env, jclass c) {
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 0, -1);
    if (u) {
        (*env)->DeleteGlobalRef(env, u->cb);
        if (u->owner) (*env)->DeleteGlobalRef(env, u->owner);
        if (u->voice) (*env)->DeleteGlobalRef(env, u->voice);
        if (u->video) (*env)->DeleteGlobalRef(env, u->video);
        u->cb = u->owner = u->voice = u->video = NULL;
        u->used = u->logged_in = 0;
        u->gen++;
    }
    pthread_mutex_unlock(&mu);
    return u ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_login(JNIEnv *env, jclass c, jobject config) {
    char id[32], channel[128], scheme[16], proxy[300], user[128];
    user_t *u;
    int i, members = 0, multi, proxy_failed = 0;
    if (!config) return -1;
    get_string(env, config, "id", id, sizeof(id));
    get_string(env, config, "channel", channel, sizeof(channel));
    multi = get_int(env, config, "multi_user", "Z");
    if (get_int(env, config, "use_net_proxy", "Z")) {
        get_string(env, config, "net_proxy_scheme", scheme, sizeof(scheme));
        get_string(env, config, "net_proxy_address", proxy, sizeof(proxy));
        get_string(env, config, "net_proxy_username", user, sizeof(user));
        proxy_failed = proxy_connect(scheme, proxy, user[0] != 0) != 0;
    }
    pthread_mutex_lock(&mu);
    u = caller(env, 0, -1);
    if (!u || !id[0] || !channel[0]) {
        pthread_mutex_unlock(&mu);
        return -1;
    }
    u->logged_in = 1;
    u->uid = atoll(id);
    u->multi = multi;
    u->mode = get_int(env, config, "voip_mode", "I");
    u->audio_parameter = get_int(env, config, "audio_parameter", "I");
    u->video_parameter = get_int(env, config, "video_parameter", "I");
    u->video_resolution = get_int(env, config, "video_resolution", "I");
    u->net_type = get_int(env, config, "net_type", "I");
    u->os_type = get_int(env, config, "os_type", "I");
    u->screen = get_int(env, config, "screen_resolution", "I");
    u->host = get_int(env, config, "bypass_is_host", "Z");
    u->live = 0;
    u->rx = u->tx = 0;
    snprintf(u->channel, sizeof(u->channel), "%s", channel);
    for (i = 0; i < MAX_USERS; i++)
        if (same_channel(&users[i], u)) members++;
    if (proxy_failed) {
        /* The server can't be reached through the proxy: connect timeout. */
        u->channel[0] = 0;
        post_login(u, 101);
    } else if (!multi && members >= 2) {
        /* A 1:1 channel holds two users: the server refuses the third. */
        u->channel[0] = 0;
        post_login(u, 417);
    } else {
        post_login(u, 200);
        for (i = 0; i < MAX_USERS; i++) {
            user_t *m = &users[i];
            if (!same_channel(m, u)) continue;
            if (!multi && !m->multi) {
                post_connected(m, u);
                post_connected(u, m);
            }
            post_join(m, u);
            post_join(u, m);
        }
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_relogin(JNIEnv *env, jclass c) {
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) post_login(u, u->channel[0] ? 200 : 417);
    pthread_mutex_unlock(&mu);
    return u ? 0 : -1;
}

JNIEXPORT jlongArray JNICALL Java_com_netease_nrtc_net_Netlib_logout(JNIEnv *env, jclass c, jint timeout,
                                                                     jint unused1, jint unused2) {
    jlong traffic[2];
    jlongArray result;
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) {
        leave_channel(u);
        u->logged_in = u->live = 0;
        traffic[0] = u->rx;
        traffic[1] = u->tx;
        post(u, EV_LOGOUT, 0, 0, NULL, 0);
    }
    pthread_mutex_unlock(&mu);
    if (!u) return NULL;
    result = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, result, 0, 2, traffic);
    return result;
}

/* Counts len bytes of data from offset as sent by the caller and queues them, as packet `kind`, to
 * the other users of its channel, each of which counts them as received. */
static jint send_media(JNIEnv *env, int kind, jbyteArray data, jint offset, jint len) {
    char *bytes;
    user_t *u;
    int i;
    if (!data || offset < 0 || len <= 0 || offset + len > (*env)->GetArrayLength(env, data)) return -1;
    bytes = malloc(len);
    (*env)->GetByteArrayRegion(env, data, offset, len, (jbyte *) bytes);
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) {
        u->tx += len;
        u->sent[kind]++;
    }
    for (i = 0; u && i < MAX_USERS; i++) {
        user_t *m = &users[i];
        if (same_channel(m, u) && m->queued[kind] < MAX_QUEUED) {
            post(m, kind, u->uid, u->sent[kind], bytes, len);
            m->queued[kind]++;
            m->rx += len;
        }
    }
    pthread_mutex_unlock(&mu);
    free(bytes);
    return u ? 0 : -1;
}

/* Arguments as VoiceEngineImpl passes them on: the packet, its offset and length. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_sendAudio(JNIEnv *env, jclass c, jbyteArray data,
                                                                  jint offset, jint len) {
    return send_media(env, EV_AUDIO, data, offset, len);
}

/* Arguments as VideoSender passes them on: the packet, its length and priority. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_sendVideo(JNIEnv *env, jclass c, jbyteArray data,
                                                                  jint len, jint priority) {
    return send_media(env, EV_VIDEO, data, 0, len);
}

/* Delivers the bytes to the user `session` in the sender's channel, or to all others when
 * session is 0 or less; each receiver gets cb_app_notify_recv with the sender's uid. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_sendNotify(JNIEnv *env, jclass c, jbyteArray data,
                                                                   jint len, jlong session) {
    char *bytes;
    user_t *u;
    int i, sent = 0;
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    bytes = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    pthread_mutex_lock(&mu);
    u = caller(env, 1, session);
    for (i = 0; u && i < MAX_USERS; i++) {
        user_t *m = &users[i];
        if (same_channel(m, u) && (session <= 0 || m->uid == session)) {
            post(m, EV_NOTIFY, u->uid, 0, bytes, len);
            m->rx += len;
            u->tx += len;
            sent++;
        }
    }
    pthread_mutex_unlock(&mu);
    free(bytes);
    return sent > 0 ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_net_Netlib_startLive(JNIEnv *env, jclass c, jstring url) {
    user_t *u;
    int i, code, channel_live = 0;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) {
        if (url && (*env)->GetStringUTFLength(env, url) > 0) u->host = 1;
        for (i = 0; i < MAX_USERS; i++)
            if (same_channel(&users[i], u) && users[i].live) channel_live = 1;
        /* Someone must host first; the others join an existing live. */
        code = u->live ? 201 : (u->host || channel_live) ? 200 : 203;
        if (code == 200) u->live = 1;
        post(u, EV_START_LIVE, 0, code, NULL, 0);
    }
    pthread_mutex_unlock(&mu);
    return u != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_netease_nrtc_net_Netlib_stopLive(JNIEnv *env, jclass c) {
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) {
        post(u, EV_STOP_LIVE, 0, u->live ? 200 : 250, NULL, 0);
        u->live = 0;
    }
    pthread_mutex_unlock(&mu);
    return u != NULL;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_setMode(JNIEnv *env, jclass c, jint mode) {
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) u->mode = mode;
    pthread_mutex_unlock(&mu);
    return u ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_setLiveUrl(JNIEnv *env, jclass c, jstring url) {
    user_t *u;
    pthread_mutex_lock(&mu);
    u = caller(env, 1, -1);
    if (u) u->host = url && (*env)->GetStringUTFLength(env, url) > 0;
    pthread_mutex_unlock(&mu);
    return u ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_setVideoQuality(JNIEnv *env, jclass c, jint value) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_setVideoRateThreshold(JNIEnv *env, jclass c, jint min,
                                                                              jint normal, jint max) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_net_Netlib_setAudioRateAndRttThreshold(JNIEnv *env, jclass c,
        jint min_bandwidth, jint max_bandwidth, jint min_rtt, jint max_rtt) {
    return 0;
}
