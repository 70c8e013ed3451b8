/*
 * Plain holder for a single int statistic named record.
 */
package com.netease.nrtc.sdk.common.statistics;

public class VoiceStatTX {

	public int record;
}
