/*
 * A single-method callback that is handed the new channel's pipeline to fill with handlers.
 */
package com.netease.nimlib.channel.core;

/**
 * Adds a new channel's handlers to its pipeline, on the event loop, before it connects.
 */
public interface ChannelInitializer {

    void initChannel(ChannelPipeline pipeline);
}
