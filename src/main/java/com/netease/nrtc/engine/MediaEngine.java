/*
 * The senders call this with raw packet bytes.
 */
package com.netease.nrtc.engine;

/**
 * Where the voice and video senders hand their packets for the network. Implemented by
 * RtcEngineImpl.
 */
public interface MediaEngine {
    /**
     * Audio passes an offset into data; video sends from the start of data with a priority.
     */
    void sendAudioPacket(byte[] data, int offset, int length);

    void sendVideoPacket(byte[] data, int length, int priority);
}
