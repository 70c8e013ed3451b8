/*
 * Fixes payload type 111 and 16000 Hz; 20 ms gives 320 samples per packet, and the large 60 ms
 * packet gives 960.
 */
package com.netease.nrtc.voice.codec;

/**
 * Opus, 16 kHz; 20 ms packets by default, 60 ms as large packets.
 */
public class OpusCodec extends VoiceCodec {
    public OpusCodec(int packetMs) {
        super(111, 16000, packetMs);
    }

    public static OpusCodec create() {
        return new OpusCodec(20);
    }

    public static OpusCodec createLargePacket() {
        return new OpusCodec(60);
    }
}
