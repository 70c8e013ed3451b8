/*
 * Stores a target frame rate and estimates the actual rate from timestamps the caller writes into
 * frameTimes.
 */
package com.netease.nrtc.video2;

import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.atomic.AtomicInteger;

public final class VideoDecimator {
	public int leftover = 0;
	public int droppedFrames = 0;
	public int outputFrames = 0;
	public AtomicInteger targetFrameRate = new AtomicInteger(15);
	private static final int FRAME_TIME_COUNT = 90;

	public float frameRate = 0.0f;
	
	public long frameTimes[] = new long[FRAME_TIME_COUNT];
	
	public final void setTargetFrameRate(int framesPerSecond)
	{
		OrcTrace.logInfo("VideoDecimator_J", "set target frame rate:" + framesPerSecond);
		targetFrameRate.set(framesPerSecond);
	}
	
	public final void updateFrameRate(long nowMs)
	{
		int index = 1;
		int prevIndex = 0;
		
		//统计最近2000ms内的帧时间戳
		while (index < frameTimes.length - 1 && frameTimes[index] > 0 && nowMs - frameTimes[index] <= 2000) {
			++prevIndex;
			++index;
		}
		
		if (index > 1) {
			long duration = nowMs - frameTimes[index - 1];
			frameRate = 1.0f;
			if (duration > 0) 
			{
				frameRate = (prevIndex * 1000.0f) / duration;				
			}
		}
		else
		{
			frameRate = prevIndex;
		}
	}
}
