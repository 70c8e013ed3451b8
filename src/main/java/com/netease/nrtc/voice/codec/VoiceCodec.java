/*
 * Base for the voice codecs; it turns a packet duration into a sample count when constructed.
 */
package com.netease.nrtc.voice.codec;

/**
 * A send codec setting for the native voice engine: RTP payload type, sample rate in Hz, packet
 * size in samples, channel count and bitrate in bit/s.
 */
public abstract class VoiceCodec {
    public short payloadType;
    public int sampleRate;
    public short packetSize;
    public short channels = 1;
    /**
     * No constructor sets it, so it stays 0 until a caller assigns it.
     */
    public int bitrate;

    protected VoiceCodec(int payloadType, int sampleRate, int packetMs) {
        this.payloadType = (short) payloadType;
        this.sampleRate = sampleRate;
        // Divides before multiplying, so rates that are not a multiple of 1000 lose the remainder.
        // Example: 8000 Hz and 30 ms give 8 * 30 = 240 samples.
        this.packetSize = (short) (sampleRate / 1000 * packetMs);
    }
}
