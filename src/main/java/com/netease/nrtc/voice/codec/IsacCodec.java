/*
 * Fixes payload type 103 and 16000 Hz; 30 ms gives 480 samples per packet.
 */
package com.netease.nrtc.voice.codec;

/**
 * iSAC, 16 kHz; 30 ms packets by default.
 */
public class IsacCodec extends VoiceCodec {
    public IsacCodec(int packetMs) {
        super(103, 16000, packetMs);
    }

    public static IsacCodec create() {
        return new IsacCodec(30);
    }
}
