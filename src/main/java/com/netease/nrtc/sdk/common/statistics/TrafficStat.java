/*
 * Plain holder for two public long counters, RX and TX.
 */
package com.netease.nrtc.sdk.common.statistics;

public class TrafficStat {

	public long RX;
	public long TX;
	
}
