package com.netease.nimlib.channel;

import android.util.SparseArray;

import com.netease.nimlib.channel.core.ChannelFuture;
import com.netease.nimlib.channel.core.ChannelInitializer;
import com.netease.nimlib.channel.core.NioSocketChannel;
import com.netease.nimlib.net.channel.handler.EventLoop;

public final class Bootstrap {

    public final SparseArray<Object> options = new SparseArray<>();

    public long timeout;

    public EventLoop eventLoop = new EventLoop();

    public ChannelInitializer initializer;

    /**
     * A null value removes the option; any other value replaces the earlier one for that key.
     * Returns this for chaining.
     */
    public final <T> Bootstrap setOption(int key, T value) {
        if (value == null) {
            synchronized (options) {
                options.remove(key);
            }
        } else {
            synchronized (options) {
                options.put(key, value);
            }
        }
        return this;
    }

    /**
     * Opens a channel on this bootstrap's event loop and connects it with a copy of the options.
     * The future fails with a ConnectException if no connection is made within timeout ms.
     */
    public final ChannelFuture connect(String host, int port) {
        SparseArray<Object> copy;
        synchronized (options) {
            copy = options.clone();
        }
        return new NioSocketChannel(eventLoop).getPipeline().connect(copy, initializer, host, port, timeout);
    }
}
