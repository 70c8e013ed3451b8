/*
 * Part of the native stand-ins nrtc_network.c and rts_tunnel.c (compiled into each of their
 * libraries, see callback_queue.c): the queue of callbacks to the Java side.
 */
#include <jni.h>
#include <pthread.h>

#pragma GCC visibility push(hidden)

typedef struct event {
    struct event *next;
    int slot, gen, kind, code, len;
    jlong uid;
    char *data; /* a string argument or the bytes received */
} event_t;

extern JavaVM *vm;  /* set by the library's JNI_OnLoad */
extern pthread_mutex_t mu; /* guards the queue and the library's users */

/* Calls the Java method of o (int or void); an exception it throws is printed and cleared. */
void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
/* Queues a callback for the user in slot/gen. Called with mu held; data (may be NULL) is copied,
 * len bytes of it, or the whole string with its NUL when len < 0. */
void post_event(int slot, int gen, int kind, jlong uid, int code, const char *data, int len);
/* Written by each library: hands e on to its user, unless that user is gone (slot freed or gen
 * changed). Called on the callback thread without mu held. */
void deliver(JNIEnv *env, event_t *e);

#pragma GCC visibility pop
