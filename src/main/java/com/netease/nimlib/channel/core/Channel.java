/*
 * Defines what the pipeline and its handlers need from a socket channel: its pipeline, writer,
 * event loop and selection key, option setup, and asynchronous write, disconnect and close.
 */
package com.netease.nimlib.channel.core;

import android.util.SparseArray;

import com.netease.nimlib.net.channel.handler.EventLoop;
import com.netease.nimlib.socket.write.ChannelWriter;

import java.nio.channels.SelectionKey;

public interface Channel {

    ChannelPipeline getPipeline();

    ChannelWriter getSocket();

    EventLoop getEventLoop();

    void applyOptions(SparseArray<Object> options);

    boolean isOpen();

    void disconnect();

    ChannelFuture write(Object msg);

    SelectionKey getSelectionKey();

    void close();
}
