/*
 * Fixes payload type 0 and 8000 Hz. Example: 20 ms gives 160 samples per packet.
 */
package com.netease.nrtc.voice.codec;

/**
 * G.711 mu-law, 8 kHz; 20 ms packets by default.
 */
public class G711Codec extends VoiceCodec {
    public G711Codec(int packetMs) {
        super(0, 8000, packetMs);
    }

    public static G711Codec create() {
        return new G711Codec(20);
    }
}
