/*
 * Stand-in for the real-time session data tunnel's native library (librts_tunnel.so), which can't
 * be had. It holds the natives of com.netease.nimlib.rts.internal.net.Netlib. Each Netlib.init is
 * one user; users that log in to the same channel in this process see each other, and the bytes
 * one sends reach the others. Nothing leaves the process. Answers reach the net_callback from one
 * native thread, in order, each after the Java call that caused it has returned.
 *
 * Build (from the repo root):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/librts_tunnel.so stubs/native/rts_tunnel.c \
 *       stubs/native/callback_queue.c -lpthread
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "callback_queue.h"

#define MAX_USERS 32

enum { EV_LOGIN, EV_CONNECTED, EV_JOIN, EV_LEAVE, EV_DATA, EV_LOGOUT };

typedef struct {
    int used, gen, logged_in, record;
    jobject cb;                    /* the net_callback (global ref) */
    jclass auth_class, user_class; /* found on the Java thread of init: its class loader */
    jlong uid, channel;
} user_t;

static user_t users[MAX_USERS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static jobject new_object(JNIEnv *env, jclass c) {
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

/* The event's data is the record info of a login, or the bytes received. */
void deliver(JNIEnv *env, event_t *e) {
    jobject cb = NULL, auth_class = NULL, user_class = NULL, o;
    jstring s;
    jbyteArray bytes;
    pthread_mutex_lock(&mu);
    if (users[e->slot].used && users[e->slot].gen == e->gen) {
        cb = (*env)->NewLocalRef(env, users[e->slot].cb);
        auth_class = (*env)->NewLocalRef(env, users[e->slot].auth_class);
        user_class = (*env)->NewLocalRef(env, users[e->slot].user_class);
    }
    pthread_mutex_unlock(&mu);
    if (!cb) return;
    switch (e->kind) {
    case EV_LOGIN:
        o = new_object(env, auth_class);
        s = (*env)->NewStringUTF(env, e->data);
        (*env)->SetIntField(env, o, (*env)->GetFieldID(env, auth_class, "code", "I"), e->code);
        (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, auth_class, "recordInfo", "Ljava/lang/String;"), s);
        call(env, cb, "cb_login", "(Lcom/netease/nimlib/rts/internal/net/auth_result;)I", o);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, o);
        break;
    case EV_CONNECTED: call(env, cb, "cb_connected", "()I"); break;
    case EV_JOIN:
        o = new_object(env, user_class);
        (*env)->SetLongField(env, o, (*env)->GetFieldID(env, user_class, "uid", "J"), e->uid);
        call(env, cb, "cb_user_join", "(Lcom/netease/nimlib/rts/internal/net/user_info;)I", o);
        (*env)->DeleteLocalRef(env, o);
        break;
    case EV_LEAVE: call(env, cb, "cb_user_leave", "(JI)I", e->uid, e->code); break;
    case EV_DATA:
        bytes = (*env)->NewByteArray(env, e->len);
        (*env)->SetByteArrayRegion(env, bytes, 0, e->len, (jbyte *) e->data);
        call(env, cb, "cb_data_recv", "([BIJJ)I", bytes, e->len, (jlong) 0, e->uid);
        (*env)->DeleteLocalRef(env, bytes);
        break;
    case EV_LOGOUT: call(env, cb, "cb_logout_finish_callback", "()I"); break;
    }
    (*env)->DeleteLocalRef(env, cb);
    (*env)->DeleteLocalRef(env, auth_class);
    (*env)->DeleteLocalRef(env, user_class);
}

/* Queues a callback for user u. Called with mu held. */
static void post(user_t *u, int kind, jlong uid, int code, const char *data, int len) {
    post_event((int) (u - users), u->gen, kind, uid, code, data, len);
}

static jfieldID id_field(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "id", "I");
    (*env)->DeleteLocalRef(env, c);
    return f;
}

/* The user of this Netlib, or NULL. Called with mu held. */
static user_t *self_user(JNIEnv *env, jobject self) {
    int id = (*env)->GetIntField(env, self, id_field(env, self));
    return id > 0 && id <= MAX_USERS && users[id - 1].used ? &users[id - 1] : NULL;
}

static int same_channel(user_t *a, user_t *b) {
    return a != b && a->used && b->used && a->logged_in && b->logged_in && a->channel == b->channel;
}

JNIEXPORT jint JNICALL Java_com_netease_nimlib_rts_internal_net_Netlib_init(JNIEnv *env, jobject self,
                                                                          jobject callback) {
    jclass auth_class, user_class;
    int i;
    if (!callback) return -1;
    auth_class = (*env)->FindClass(env, "com/netease/nimlib/rts/internal/net/auth_result");
    user_class = auth_class ? (*env)->FindClass(env, "com/netease/nimlib/rts/internal/net/user_info") : NULL;
    if (!user_class) {
        (*env)->ExceptionClear(env);
        return -1;
    }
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
        u->auth_class = (*env)->NewGlobalRef(env, auth_class);
        u->user_class = (*env)->NewGlobalRef(env, user_class);
        (*env)->SetIntField(env, self, id_field(env, self), i + 1);
    }
    pthread_mutex_unlock(&mu);
    return i < MAX_USERS ? 0 : -1;
}

/* Joins the channel: the user gets cb_login (200, and the record file when recorded) and
 * cb_connected, then it and each user already there get cb_user_join of the other. The token and
 * the tunnel server's address are not used: the channel lives in this process. */
JNIEXPORT jint JNICALL Java_com_netease_nimlib_rts_internal_net_Netlib_login(JNIEnv *env, jobject self,
        jstring uid, jlong channel, jbyteArray token, jstring address, jboolean record) {
    char info[128] = "";
    const char *chars;
    user_t *u;
    int i;
    if (!uid) return -1;
    pthread_mutex_lock(&mu);
    u = self_user(env, self);
    if (!u || u->logged_in) {
        pthread_mutex_unlock(&mu);
        return -1;
    }
    chars = (*env)->GetStringUTFChars(env, uid, NULL);
    u->uid = atoll(chars);
    (*env)->ReleaseStringUTFChars(env, uid, chars);
    u->channel = channel;
    u->record = record;
    u->logged_in = 1;
    if (record) snprintf(info, sizeof(info), "%lld-%lld.rts", (long long) channel, (long long) u->uid);
    post(u, EV_LOGIN, 0, 200, info, (int) strlen(info) + 1);
    post(u, EV_CONNECTED, 0, 0, NULL, 0);
    for (i = 0; i < MAX_USERS; i++) {
        if (!same_channel(&users[i], u)) continue;
        post(&users[i], EV_JOIN, u->uid, 0, NULL, 0);
        post(u, EV_JOIN, users[i].uid, 0, NULL, 0);
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

/* The bytes reach the user `to` of the sender's channel, or all the others for 0; each receiver
 * gets cb_data_recv with the sender's uid. -1 when nobody got them. */
JNIEXPORT jint JNICALL Java_com_netease_nimlib_rts_internal_net_Netlib_send(JNIEnv *env, jobject self,
        jbyteArray data, jint len, jlong to) {
    char *bytes;
    user_t *u;
    int i, sent = 0;
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    bytes = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    pthread_mutex_lock(&mu);
    u = self_user(env, self);
    for (i = 0; u && u->logged_in && i < MAX_USERS; i++) {
        if (same_channel(&users[i], u) && (to == 0 || users[i].uid == to)) {
            post(&users[i], EV_DATA, u->uid, 0, bytes, len);
            sent++;
        }
    }
    pthread_mutex_unlock(&mu);
    free(bytes);
    return sent > 0 ? 0 : -1;
}

/* Leaves the channel: the others get cb_user_leave, the user cb_logout_finish_callback. */
JNIEXPORT jint JNICALL Java_com_netease_nimlib_rts_internal_net_Netlib_logout(JNIEnv *env, jobject self) {
    user_t *u;
    int i;
    pthread_mutex_lock(&mu);
    u = self_user(env, self);
    if (u && u->logged_in) {
        for (i = 0; i < MAX_USERS; i++)
            if (same_channel(&users[i], u)) post(&users[i], EV_LEAVE, u->uid, 0, NULL, 0);
        u->logged_in = 0;
    }
    if (u) post(u, EV_LOGOUT, 0, 0, NULL, 0);
    pthread_mutex_unlock(&mu);
    return u ? 0 : -1;
}

/* Frees the user; its callbacks not delivered yet are dropped. */
JNIEXPORT jboolean JNICALL Java_com_netease_nimlib_rts_internal_net_Netlib_dispose(JNIEnv *env, jobject self) {
    user_t *u;
    int i;
    pthread_mutex_lock(&mu);
    u = self_user(env, self);
    if (u) {
        if (u->logged_in)
            for (i = 0; i < MAX_USERS; i++)
                if (same_channel(&users[i], u)) post(&users[i], EV_LEAVE, u->uid, 0, NULL, 0);
        (*env)->DeleteGlobalRef(env, u->cb);
        (*env)->DeleteGlobalRef(env, u->auth_class);
        (*env)->DeleteGlobalRef(env, u->user_class);
        u->cb = u->auth_class = u->user_class = NULL;
        u->used = u->logged_in = 0;
        u->gen++;
        (*env)->SetIntField(env, self, id_field(env, self), 0);
    }
    pthread_mutex_unlock(&mu);
    return u != NULL;
}
