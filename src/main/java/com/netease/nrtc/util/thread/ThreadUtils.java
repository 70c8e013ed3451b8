/*
 * Blocking helpers that wait on threads, latches and Android Handler threads while keeping the
 * caller's interrupt status. An interrupt that arrives during a wait is swallowed, the wait is
 * retried, and the interrupt flag is set again once waiting ends. callOnHandler and runOnHandler
 * run work on a handler's looper thread and block the caller on a one-count latch until it
 * finishes, passing failures back to the caller.
 */
package com.netease.nrtc.util.thread;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    /**
     * 可能被中断的任务
     */
    public interface InterruptibleTask {
        void run() throws InterruptedException;
    }

    /**
     * 执行任务，被中断时重试直到完成，之后恢复中断状态
     */
    private static void runUninterruptibly(InterruptibleTask task) {
        // Records that an interrupt happened so it can be raised again after the task completes;
        // setting the flag inside the loop would make the next blocking call throw again at once.
        boolean interrupted = false;
        for (;;) {
            try {
                task.run();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 在 500ms 超时内等待线程执行完毕
     */
    public static boolean joinWithTimeout(Thread thread) {
        final long timeoutMs = 500;
        long timeoutRemainingMs = timeoutMs;
        final long startTimeMs = SystemClock.elapsedRealtime();
        boolean interrupted = false;
        while (timeoutRemainingMs > 0) {
            try {
                thread.join(timeoutRemainingMs);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                // The budget is measured from the first call and is not reset on each retry: an
                // interrupt 200 ms in leaves 300 ms, and once the budget reaches zero the loop
                // ends without another join.
                timeoutRemainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTimeMs);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // True only if the thread has finished; on a timeout the thread is still alive, so the
        // result is false.
        return !thread.isAlive();
    }

    /**
     * 不可中断地等待线程执行完毕
     */
    public static void joinUninterruptibly(final Thread thread) {
        runUninterruptibly(new InterruptibleTask() {
            @Override
            public final void run() throws InterruptedException {
                thread.join();
            }
        });
    }

    /**
     * 不可中断地等待锁对象
     */
    public static void awaitUninterruptibly(final CountDownLatch latch) {
        runUninterruptibly(new InterruptibleTask() {
            @Override
            public final void run() throws InterruptedException {
                latch.await();
            }
        });
    }

    /**
     * 在指定的时间内等待锁对象
     */
    public static boolean awaitWithTimeout(CountDownLatch latch, long timeoutMs) {
        long timeoutRemainingMs = timeoutMs;
        final long startTimeMs = SystemClock.elapsedRealtime();
        boolean interrupted = false;
        boolean awaitResult = false;
        for (;;) {
            try {
                awaitResult = latch.await(timeoutRemainingMs, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                // Uses the same fixed-budget logic as joinWithTimeout, but here running out after
                // an interrupt returns false because awaitResult keeps its initial value.
                timeoutRemainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTimeMs);
                if (timeoutRemainingMs <= 0) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return awaitResult;
    }

    /**
     * 在异步线程环境下同步调用
     */
    public static Object callOnHandler(Handler handler, final Callable callable) {
        // When the caller is already on the looper thread the callable runs directly, because
        // posting and then waiting for a message this same thread must process would never finish.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (final Exception e) {
                // Checked exceptions are wrapped in an unchecked one that carries the callable's
                // stack trace.
                RuntimeException runtime = new RuntimeException("Callable threw exception: " + e);
                runtime.setStackTrace(e.getStackTrace());
                throw runtime;
            }
        } else {
            final class Holder { Object value; Exception error; }
            final Holder holder = new Holder();
            final CountDownLatch done = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        holder.value = callable.call();
                    } catch (final Exception e) {
                        holder.error = e;
                    }
                    done.countDown();
                }
            });
            awaitUninterruptibly(done);
            // An exception of the callable is thrown here, to the caller, and not on the handler
            // thread.
            if (holder.error != null) {
                RuntimeException runtime = new RuntimeException("Callable threw exception: " + holder.error);
                runtime.setStackTrace(holder.error.getStackTrace());
                throw runtime;
            }
            return holder.value;
        }
    }

    public static void runOnHandler(Handler handler, final Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            final CountDownLatch done = new CountDownLatch(1);
            final RuntimeException[] error = new RuntimeException[1];
            // Posted at the front of the queue, so it runs before messages already waiting on the
            // handler. Only RuntimeExceptions are caught, and they are rethrown unchanged to the
            // caller.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        error[0] = e;
                    }
                    done.countDown();
                }
            });
            awaitUninterruptibly(done);
            if (error[0] != null) {
                throw error[0];
            }
        }
    }

}
