package com.netease.nrtc.util.thread;

/**
 * Checks that calls come from one thread. The first check binds the thread when none is set;
 * setting thread to null lets the next caller bind again.
 */
public class ThreadChecker {
    public Thread thread = Thread.currentThread();

    public void checkIsOnValidThread() {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
