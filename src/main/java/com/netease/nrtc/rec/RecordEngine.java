/*
 * Starts and stops a recording engine for a call and hands its native handle to two consumers.
 * start acquires the shared native engine, gives each non-null consumer its handle and begins a
 * storage poll on the main thread. shutdown sets the consumers' handles to zero, drops one
 * reference, disposes the engine at zero and stops the poll. Both methods are synchronized and
 * guarded by started, so a second start or an unmatched shutdown does nothing.
 */
package com.netease.nrtc.rec;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.trace.OrcTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制引擎
 */

public final class RecordEngine {
    private RecEngineNative engine;
    private boolean started = false;
    StorageListener storageListener;
    List<RecEngineConsumer> consumers;
    Handler handler = new Handler(Looper.getMainLooper());

    public interface StorageListener {
        void onStorageLow(long available);
    }

    public RecordEngine(StorageListener listener, RecEngineConsumer encoder, RecEngineConsumer recorder) {
        this.storageListener = listener;
        this.engine = new RecEngineNative();
        this.consumers = new ArrayList<>();
        this.consumers.add(encoder);
        this.consumers.add(recorder);
    }

    public final synchronized boolean start(String callId) {
        OrcTrace.logInfo("RecordEngine_J", "start");
        // A repeated start returns false without taking a second reference, so the single
        // decrement in shutdown still balances it.
        if (started) {
            return false;
        } else if (engine.acquire(callId)) {
            for (RecEngineConsumer l : consumers) {
                if (l != null) {
                    l.setRecEngine(engine.nativeRecEngine);
                }
            }
            // The poll runs once now, then reposts itself every second until space runs low or
            // shutdown removes it.
            handler.post(storageChecker);
            started = true;
            return true;
        } else {
            return false;
        }
    }

    public final synchronized void shutdown() {
        OrcTrace.logInfo("RecordEngine_J", "shutdown");
        if (!started) {
            OrcTrace.logInfo("RecordEngine_J", "shutdown  no start");
        } else {
            for (RecEngineConsumer l : consumers) {
                if (l != null) {
                    // Consumers are handed 0 before the handle is disposed below.
                    l.setRecEngine(0L);
                }
            }
            // 引用计数归零时释放原生录制引擎
            try {
                engine.lock.lock();
                if (--engine.refCount == 0) {
                    long start = System.currentTimeMillis();
                    engine.dispose();
                    OrcTrace.release();
                    engine.nativeRecEngine = 0L;
                    long duration = System.currentTimeMillis() - start;
                    OrcTrace.logInfo("RecEngineNative_J", "dispose rec engine:" + duration);
                } else if (engine.refCount < 0) {
                    engine.refCount = 0;
                }
            } finally {
                engine.lock.unlock();
            }
            handler.removeCallbacks(storageChecker);
            started = false;
            OrcTrace.logInfo("RecordEngine_J", "shutdown  done");
        }
    }

    public final synchronized boolean isStarted() {
        return started;
    }

    private Runnable storageChecker = new Runnable() {
        @Override
        public final void run() {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBlocks;
            long blockSize;
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = sf.getBlockSizeLong();
            } else {
                blockSize = sf.getBlockSize();
            }
            if (Build.VERSION.SDK_INT >= 18) {
                availableBlocks = sf.getAvailableBlocksLong();
            } else {
                availableBlocks = sf.getAvailableBlocks();
            }
            // Example: 1,000 free blocks of 4,096 bytes gives 4,096,000 bytes, which is under
            // 5,242,880, so the listener fires with that value and polling stops.
            long total = availableBlocks * blockSize;
            final long THRESHOLD = 5*1024*1024; //剩余空间低于5M时通知，否则继续检查
            if(total < THRESHOLD) {
                if (storageListener != null) {
                    storageListener.onStorageLow(total);
                }
            } else {
                // Only the branch with enough space reposts, so after one low-space report no
                // further checks run until the next start.
                handler.postDelayed(this, 1000);
            }
        }
    };
}
