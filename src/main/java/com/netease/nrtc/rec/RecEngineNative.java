/*
 * Keeps one native recording engine shared by reference count: the first successful acquire
 * creates the handle under the lock, later acquires only raise the count, and
 * RecordEngine.shutdown lowers the count under the same lock and disposes the engine when it
 * reaches zero.
 */
package com.netease.nrtc.rec;

import com.netease.nrtc.annotation.Keep;
import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 录音源生成器
 */

class RecEngineNative {

    @Keep
    long nativeRecEngine;
    int refCount = 0;
    ReentrantLock lock = new ReentrantLock();

    native long create(String callId);

    native void dispose();

    public final boolean acquire(String callId) {
        boolean result = true;
        try {
            lock.lock();
            refCount++;
            if (refCount == 1) {
                OrcTrace.logInfo("RecEngineNative_J", "create rec engine...");
                OrcTrace.retain();
                nativeRecEngine = create(callId);
                OrcTrace.logInfo("RecEngineNative_J", "create rec engine ->" + nativeRecEngine);
                // A zero handle means creation failed, so the count and the trace retain taken
                // above are rolled back.
                if (nativeRecEngine == 0) {
                    refCount--;
                    result = false;
                    OrcTrace.release();
                }
            } else if (refCount <= 1) {
                result = false;
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

}
