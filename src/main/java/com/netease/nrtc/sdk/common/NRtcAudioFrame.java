/*
 * Plain holder for one audio buffer and its format, rate, channels and length.
 */
package com.netease.nrtc.sdk.common;

public class NRtcAudioFrame {

	public int audioFormat;
	public byte[] data;
	public int sampleRateInHz;
	public int channels;
	public int dataLen;
}
