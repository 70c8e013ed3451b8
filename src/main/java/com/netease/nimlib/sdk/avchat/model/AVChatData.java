/*
 * Read-only view of a session's id, peer account and media type, which AVChatCommonEvent reads
 * through.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * A call or room session: its id, the peer's account and its media.
 */
public interface AVChatData {
    long getChatId();

    String getAccount();

    AVChatType getChatType();
}
