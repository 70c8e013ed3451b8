/*
 * Wraps a fixed-size ThreadPoolExecutor that start creates and stop drops. Every method is
 * synchronized on the executor, so execute never hands a task to a pool this object has already
 * shut down.
 */
package com.netease.nimlib.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a named pool of worker threads between start() and stop(); a stopped executor
 * drops the tasks it is given and can be started again.
 */
public final class TaskExecutor {
    /**
     * A pool of one worker: tasks run one at a time, in the order they were given.
     */
    public static final int SINGLE_THREAD = 1;

    private final String name;
    private final int threads;
    private final boolean daemon;
    /**
     * Numbers threads across every pool this executor creates, so names keep counting up after a
     * restart, for example name#3 after name#1 and name#2.
     */
    private final AtomicInteger count = new AtomicInteger();
    private ExecutorService pool;

    /**
     * @param threads the number of worker threads
     * @param daemon whether the workers are daemon threads
     */
    public TaskExecutor(String name, int threads, boolean daemon) {
        this.name = name;
        this.threads = threads;
        this.daemon = daemon;
    }

    public synchronized void start() {
        if (pool == null) {
            // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait
            // instead of being rejected. A threads value below 1 makes this constructor throw
            // IllegalArgumentException.
            pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, name + "#" + count.incrementAndGet());
                    thread.setDaemon(daemon);
                    return thread;
                }
            });
        }
    }

    /**
     * Lets the tasks already given finish, and takes no new ones.
     */
    public synchronized void stop() {
        if (pool != null) {
            pool.shutdown();
            // Clearing pool lets a later start build a fresh pool, while the old one still works
            // through its queue.
            pool = null;
        }
    }

    public synchronized void execute(Runnable task) {
        if (pool != null) {
            // With no pool, the task is dropped and no error is raised.
            pool.execute(task);
        }
    }
}
