/*
 * Fixes payload type 102 and 8000 Hz; 30 ms gives 240 samples per packet.
 */
package com.netease.nrtc.voice.codec;

/**
 * iLBC, 8 kHz; 30 ms packets by default.
 */
public class IlbcCodec extends VoiceCodec {
    public IlbcCodec(int packetMs) {
        super(102, 8000, packetMs);
    }

    public static IlbcCodec create() {
        return new IlbcCodec(30);
    }
}
