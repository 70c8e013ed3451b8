/*
 * Runs one I/O thread: each round selects, handles ready keys, then drains posted tasks and due
 * scheduled ones. Other threads only post work through execute and schedule, which wake the
 * selector. The scheduled queue and the selected-key set are touched only on the loop thread.
 * rebuildSelector swaps the shared selector and shutdown closes it, which is why the field is
 * volatile.
 */
package com.netease.nimlib.net.channel.handler;

import android.os.SystemClock;

import com.netease.nimlib.channel.core.Channel;
import com.netease.nimlib.channel.core.ChannelException;
import com.netease.nimlib.channel.core.NioSocketChannel;
import com.netease.nimlib.channel.core.ScheduledTask;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * One thread that drives the selector of its channels, runs posted tasks in order and scheduled
 * tasks by deadline (SystemClock.elapsedRealtime, as ScheduledTask deadlines are set). The thread
 * starts with the first task and ends at shutdown, after which execute rejects tasks.
 */
public final class EventLoop implements Runnable {

    /**
     * Volatile because rebuildSelector replaces it while other threads call wakeup on it from
     * execute and shutdown.
     */
    public volatile Selector selector;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Not thread-safe, so only the loop thread changes it: schedule posts the add as a task
     * instead of adding directly.
     */
    private final PriorityQueue<ScheduledTask> scheduled = new PriorityQueue<>();

    private volatile Thread thread;

    private volatile boolean terminated;

    public EventLoop() {
        selector = openSelector();
    }

    public final boolean inEventLoop() {
        return Thread.currentThread() == thread;
    }

    public final void execute(Runnable task) {
        if (terminated) {
            throw new RejectedExecutionException("event loop terminated");
        }
        tasks.add(task);
        // Started lazily and checked again under the lock, so two first callers start one thread.
        // The lock is also shutdown's, so no thread starts once terminated is set.
        if (thread == null) {
            synchronized (this) {
                if (thread == null && !terminated) {
                    thread = new Thread(this, "nim-event-loop");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
        // On the loop thread the task runs before the next select anyway, so no wakeup is needed;
        // from elsewhere the wakeup ends a blocking select.
        if (!inEventLoop()) {
            selector.wakeup();
        }
    }

    public final void schedule(final ScheduledTask task) {
        execute(new Runnable() {
            @Override
            public void run() {
                scheduled.add(task);
            }
        });
    }

    /**
     * Stops the loop; it closes its selector and the channels still registered with it.
     */
    public final synchronized void shutdown() {
        terminated = true;
        // With no thread, nothing else would ever close the selector, so it is closed here.
        // Otherwise the wakeup lets run see terminated and close everything on the loop thread.
        if (thread == null) {
            closeAll();
        } else {
            selector.wakeup();
        }
    }

    /**
     * Moves every valid key to a new selector, with its interest set and channel, and closes the
     * old selector.
     */
    public final void rebuildSelector() {
        Selector old = selector;
        Selector fresh = openSelector();
        for (SelectionKey key : old.keys()) {
            if (!key.isValid()) {
                continue;
            }
            int ops = key.interestOps();
            NioSocketChannel channel = (NioSocketChannel) key.attachment();
            key.cancel();
            try {
                SelectionKey moved = key.channel().register(fresh, ops, channel);
                // Both references are updated, so later interest changes reach the new key rather
                // than the cancelled one.
                channel.selectionKey = moved;
                channel.socket.selectionKey = moved;
            } catch (IOException e) {
                // A channel that can't be registered is left out of the fresh selector, and its
                // pipeline is told.
                channel.getPipeline().fireExceptionCaught(e);
            }
        }
        selector = fresh;
        try {
            old.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public final void run() {
        while (!terminated) {
            try {
                long wait = 0;
                ScheduledTask first = scheduled.peek();
                if (first != null) {
                    // At least 1, because select(0) would block without limit. A deadline 5 ms
                    // ahead gives 5; one already 10 ms past gives max(1, -10) = 1.
                    wait = Math.max(1, first.deadline - SystemClock.elapsedRealtime());
                }
                // Pending tasks must not wait behind a blocking select, so the selector is only
                // polled.
                if (!tasks.isEmpty()) {
                    selector.selectNow();
                } else {
                    selector.select(wait);
                }
                processSelectedKeys();
                runTasks();
            } catch (Throwable ignore) {
                // A failing task or selector round must not end the loop.
            }
        }
        closeAll();
    }

    private void closeAll() {
        for (SelectionKey key : selector.keys()) {
            try {
                key.channel().close();
            } catch (IOException ignore) {
            }
        }
        try {
            selector.close();
        } catch (IOException ignore) {
        }
    }

    private void runTasks() {
        Runnable task;
        // Polls until the queue is empty, so tasks posted while draining run in this same pass.
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable ignore) {
                // Tasks report their own failures through their futures.
            }
        }
        // Read once, so a task that falls due after this moment waits for the next round. A task
        // scheduled from a scheduled task is posted, so it is queued only in the next round.
        long now = SystemClock.elapsedRealtime();
        while (!scheduled.isEmpty() && scheduled.peek().deadline <= now) {
            ScheduledTask due = scheduled.poll();
            if (!due.cancelled) {
                due.run();
            }
        }
    }

    /**
     * OP_CONNECT finishes the connect, turns reading on and completes the connect future; a
     * refused connect fails it and closes the channel. OP_WRITE is dropped from the interest set
     * before the writer flushes again (it adds it back if the socket fills up). OP_READ fires a
     * read through the pipeline.
     */
    private void processSelectedKeys() {
        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
        while (it.hasNext()) {
            SelectionKey key = it.next();
            // The selector never clears its selected set itself; without the removal, the key
            // would be handled again next round.
            it.remove();
            Channel channel = (Channel) key.attachment();
            try {
                int ready = key.readyOps();
                if ((ready & SelectionKey.OP_CONNECT) != 0) {
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                    try {
                        channel.getSocket().channel.finishConnect();
                    } catch (IOException e) {
                        channel.getPipeline().completeConnect(e);
                        channel.disconnect();
                        // The failed channel is disconnected, so its write and read events of this
                        // round are skipped.
                        continue;
                    }
                    // Reading is turned on before the future completes, so code reacting to the
                    // connect already finds reads enabled.
                    channel.getPipeline().enableRead();
                    channel.getPipeline().completeConnect(null);
                }
                // The isValid checks skip a key whose channel an earlier step of this round
                // closed.
                if ((ready & SelectionKey.OP_WRITE) != 0 && key.isValid()) {
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                    channel.getSocket().flush();
                }
                if ((ready & SelectionKey.OP_READ) != 0 && key.isValid()) {
                    channel.getPipeline().fireRead();
                }
            } catch (CancelledKeyException ignore) {
                // The channel was closed while its events were handled.
            } catch (Throwable t) {
                channel.getPipeline().fireExceptionCaught(t);
            }
        }
    }

    private static Selector openSelector() {
        try {
            return Selector.open();
        } catch (IOException e) {
            throw new ChannelException("failed to open a selector", e);
        }
    }
}
