/*
 * Part of the native stand-ins nrtc_network.c and rts_tunnel.c, compiled into each of their
 * libraries: the queue of callbacks to the Java side and the one native thread that hands them on
 * in order, each after the Java call that caused it has returned.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#include "callback_queue.h"

JavaVM *vm;
pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static event_t *head, *tail;
static int thread_started;

void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list args;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    va_start(args, sig);
    if (m && sig[strlen(sig) - 1] == 'V') (*env)->CallVoidMethodV(env, o, m, args);
    else if (m) (*env)->CallIntMethodV(env, o, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *event_loop(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (;;) {
        event_t *e;
        pthread_mutex_lock(&mu);
        while (!head) pthread_cond_wait(&cv, &mu);
        e = head;
        head = e->next;
        if (!head) tail = NULL;
        pthread_mutex_unlock(&mu);
        deliver(env, e);
        free(e->data);
        free(e);
    }
    return arg;
}

void post_event(int slot, int gen, int kind, jlong uid, int code, const char *data, int len) {
    event_t *e = calloc(1, sizeof(event_t));
    e->slot = slot;
    e->gen = gen;
    e->kind = kind;
    e->uid = uid;
    e->code = code;
    if (data) {
        if (len < 0) len = (int) strlen(data) + 1;
        e->data = malloc(len > 0 ? len : 1);
        memcpy(e->data, data, len);
        e->len = len;
    }
    if (tail) tail->next = e;
    else head = e;
    tail = e;
    if (!thread_started) {
        pthread_t t;
        pthread_create(&t, NULL, event_loop, NULL);
        pthread_detach(t);
        thread_started = 1;
    }
    pthread_cond_signal(&cv);
}
