package com.netease.nimlib.sdk.avchat.model;

/**
 * A room made by createRoom.
 */
public interface AVChatChannelInfo {
}
