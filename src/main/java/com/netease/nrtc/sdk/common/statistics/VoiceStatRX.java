/*
 * Plain holder for three int counters: out, gap and freeze.
 */
package com.netease.nrtc.sdk.common.statistics;

public class VoiceStatRX {

	public int out;
	public int gap;
	public int freeze;
}
