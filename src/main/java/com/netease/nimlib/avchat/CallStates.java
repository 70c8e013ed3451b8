/*
 * Defines the three phone call states the call manager tracks: idle, ringing and off-hook.
 */
package com.netease.nimlib.avchat;

/**
 * The phone's call state as the call manager sees it.
 */
public final class CallStates {
    public enum CallState {
        IDLE,
        RINGING,
        OFFHOOK
    }
}
