/*
 * Carries the id of a server-created room as the AVChatChannelInfo returned to callers.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

/**
 * A room the server created.
 */
public class ChannelInfoImpl implements AVChatChannelInfo {
    public long channelId;
}
