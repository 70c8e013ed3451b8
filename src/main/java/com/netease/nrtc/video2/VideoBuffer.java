/*
 * Holds received video frames in the slots from head up to tail of an array, sorted by frameIndex.
 * All access goes through one reentrant lock: offer feeds frames in, and poll or pollBuffered take
 * them out. offer resets all state when a frame's group changes, rejects frames older than the
 * next expected index, evicts the oldest frame when full, then compacts and re-sorts. Output waits
 * until two frames are held. Each poll returns the expected next frame, else skips to a queued key
 * frame, else asks the requester for one. Skipped or rejected frames collect in a list read
 * through hasDroppedFrames and drainDroppedFrames.
 */
package com.netease.nrtc.video2;

import android.os.SystemClock;
import android.util.Log;

import com.netease.nrtc.trace.OrcTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按帧序号排序缓存接收到的视频帧并依次取出；
 * 缺帧时跳到关键帧或同组可用帧，必要时请求关键帧。
 * 预加载/等待: 缓存至少两帧后才开始输出。
 */
public final class VideoBuffer {
	
	/**
	 * Called with the lock held, from poll, pollBuffered and offer, with this buffer's stream id.
	 */
	public interface KeyFrameRequester
	{
		void requestKeyFrame(long id);
	}
	
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Not a ring: live frames sit from head (inclusive) to tail (exclusive), and offer shifts them
	 * back to slot 0 when tail reaches the array end.
	 */
	private BufferedFrame[] frames = null; 
	/**
	 * Maximum live frames; once tail - head reaches it, offer evicts before storing.
	 */
	private int capacity = 45;
    private volatile int head;
    private volatile int tail;
    /**
     * Frames skipped by a poll or rejected or evicted by offer, kept until drainDroppedFrames
     * takes them.
     */
    private List droppedFrames = new ArrayList();
    /**
     * True until offer holds at least two frames, and set again when a poll finds the window
     * empty, so output restarts only after two frames are queued.
     */
    private volatile boolean buffering = true;
    /**
     * Stays false until a key frame is returned; until then polls return only key frames.
     */
    private volatile boolean expectingNext = false;
    /**
     * Starts at -1, so offer accepts any frameIndex of -1 or more; after each output it is the
     * output index plus one.
     */
    private volatile long nextFrameIndex = -1L;
    private volatile long lastTimestamp = -1L;  //前一帧的时间戳
    /**
     * Number of key frames between head and tail, raised in offer and lowered when a key frame is
     * returned or evicted.
     */
    private volatile int keyFrameCount = 0;
    /**
     * gopIndex of the last key frame returned, compared by pollBuffered with the newest queued
     * frame.
     */
    private volatile int lastGroup = -1;
    /**
     * The frame.group of the frames now held; -1 after reset, so the next offer always
     * reinitialises.
     */
    private volatile int currentGroup = -1;

    //Orc Statistic
    private volatile int inDrop = 0;
    private volatile int outDrop = 0;
    private volatile int outKey = 0;
    private volatile int hitNext = 0;
    private volatile int hitNextKey = 0;
    private volatile int hitGroup = 0;
    private volatile int hitGroupL0 = 0;
    private volatile int hitGroupL1 = 0;
    private volatile int outNull = 0;
    private volatile int outCount = 0;
    private volatile int inCount = 0;
    private volatile long statsStartMs = 0;
    
    /**
     * 1 when the current group number is odd, else 0. Set in offer and cleared by reset. The
     * decode loop takes pollBuffered in mode 1 and poll otherwise.
     */
    public volatile int mode = 0;

	private KeyFrameRequester keyFrameRequester;
	
	private long streamId;

    public VideoBuffer(long sId, KeyFrameRequester requester) {
    	keyFrameRequester = requester;
    	streamId = sId;
        this.frames = new BufferedFrame[capacity];
        head = 0;
        tail = 0;
    }
    
    /**
     * Tries in order: the exact next frame, the first queued key frame, the head frame if the
     * newest frame shares the last key frame's GOP and five or more are queued, the first
     * temporal-layer-0 frame if three or four are queued; otherwise returns null, possibly after
     * requesting a key frame.
     */
    public BufferedFrame pollBuffered() {
        lock.lock();
        try {
            if (buffering) {
                OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#is buffering -> null");
                ++outNull;
                return null;
            }
            // An empty window puts the buffer back into buffering, so output waits for two frames
            // again.
            if (tail <= head) {
                buffering = true;
                OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#buffer size is 0, buffering -> null");
                ++outNull;
                return null;
            }
            if (expectingNext) {
                BufferedFrame frame = null;
                // In-order case: the head frame is exactly the expected index.
                if ((frame = frames[head]) != null && frame.frameIndex == nextFrameIndex) {
                    nextFrameIndex = frame.frameIndex + 1;
                    lastTimestamp = frame.absTimestamp;
                    if (frame.keyFrame == 1) {
                        --keyFrameCount;
                        lastGroup = frame.gopIndex;
                        ++outKey;
                    }
                    ++head;
                    OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#hit frame " + frame.frameIndex + ", next -> " + nextFrameIndex);
                    ++hitNext;
                    ++outCount;
                    return frame;
                }
                // A gap with a key frame queued: jump to the first key frame and drop the frames
                // before it.
                if (keyFrameCount > 0) {
                    //如果关键帧，跳到关键帧 there has key frame
                    //beginIndex inclusive, endIndex exclusive
                    int index = head;
                    while (index < tail) {
                        frame = frames[index];
                        if (frame.keyFrame == 1) {
                            break;
                        }
                        ++index;
                    }
                    //如果找到了关键帧，前面的帧直接放弃
                    if (index < tail && frame.keyFrame == 1) {
                        nextFrameIndex = frame.frameIndex + 1;
                        lastTimestamp = frame.absTimestamp;
                        --keyFrameCount;
                        outDrop += (index - head);
                        for (int k = head; k < index; ++k) {
                            droppedFrames.add(frames[k]);
                        }
                        ++hitNextKey;
                        ++outKey;
                        ++outCount;
                        lastGroup = frame.gopIndex;
                        head = index + 1;
                        OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#miss next frame, but has key frame pop. next -> " + nextFrameIndex);
                        return frame;
                    }
                } else {
                    // 没有关键帧, next的时候采取如下策略.
                	// 1. 如果最后一帧不在上一个关键帧的组内, 且帧数 > 3 或者 时间差 >= 300ms, 请求关键帧
                	// 2. 如果在同一组内, 帧数足够时直接pop
                	
                    frame = frames[head];
                    // Gap from the last output frame to the newest queued one, e.g. 1000 ms and
                    // 1350 ms give 350, which is enough to trigger a request below.
                    long timeInterval = frames[tail-1].absTimestamp - lastTimestamp;
                    // Newest frame is in the GOP of the last key frame, so frames from that GOP
                    // can still be decoded after a gap.
                    if (frames[tail-1].gopIndex == lastGroup) {
                        //同组的帧可以用, 帧数 >= 5 时直接pop下一帧
                        if (tail - head >= 5) {
                            nextFrameIndex = frame.frameIndex + 1;
                            lastTimestamp = frame.absTimestamp;
                            ++head;
                            OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#miss next frame, but hit group（size >= 5). next -> " + nextFrameIndex);
                            ++hitGroup;
                            ++outCount;
                            return frame;
                        }
                        
                        // With three or four queued, take the first temporal-layer-0 frame;
                        // skipped frames are only counted in outDrop, not put on the drop list.
                        if (tail - head >= 3)
                        {
                        	BufferedFrame t0 = null;
                        	int kt0 = head;
                        	for (; kt0 < tail; ++kt0) {
                        		BufferedFrame candidate = frames[kt0];
                        		if (candidate.temporalLayer == 0) {
                        			t0 = candidate;
                        			break;
                        		}
                        	}
                        	
                        	//找到t0帧的话，直接丢弃前面的帧pop
                        	if (t0 != null) {
                        		outDrop += (kt0 - head);
                            	++hitGroupL0;
                            	++outCount;
                            	head = kt0 + 1;
                            	nextFrameIndex = t0.frameIndex + 1;
                                lastTimestamp = t0.absTimestamp;
                                OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#miss next frame, but hit group（hit t0). next -> " + nextFrameIndex);
                                return t0;
                        	}
                        	
                        }
                    } else {
                    	//不在同一组，时间差达到300ms或者超过3帧时请求关键帧
                    	if ((tail - head > 3 || timeInterval >= 300) && keyFrameRequester != null) {
                    		keyFrameRequester.requestKeyFrame(streamId);
                    	}
                    }
                }
            } else {
                // Start-up path: output begins at the first queued key frame, and every frame
                // before it is counted and listed as dropped.
                if (keyFrameCount != 0) {
                    for (int k = head; k < tail; ++k) {
                        BufferedFrame frame = frames[k];
                        if (frame != null && frame.keyFrame == 1) {
                            expectingNext = true;
                            nextFrameIndex = frame.frameIndex + 1;
                            lastTimestamp = frame.absTimestamp;
                            --keyFrameCount;
                            lastGroup = frame.gopIndex;
                            head = k + 1;
                            OrcTrace.logDebug("VideoBuffer_J",streamId,"poll2#key not pop, has key pop. next -> " + nextFrameIndex);
                            ++outKey;
                            ++outCount;
                            return frame;
                        }
                        ++outDrop;
                        droppedFrames.add(frame);
                    }
                }
            }
            // Reached when the gap could not be bridged; the frames stay queued for the next call.
            ++outNull;
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same order as pollBuffered, but with no group or temporal-layer fallback, and it never sets
     * lastTimestamp or lastGroup. On a gap with no key frame it only requests one.
     */
    public BufferedFrame poll() {
        lock.lock();
        try {
            if (buffering) {
                OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#is buffering -> null");
                ++outNull;
                return null;
            }
            if (tail <= head) {
                buffering = true;
                OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#buffer size is 0, buffering -> null");
                ++outNull;
                return null;
            }
            if (expectingNext) {
                BufferedFrame frame = null;
                if ((frame = frames[head]) != null && frame.frameIndex == nextFrameIndex) {
                    nextFrameIndex = frame.frameIndex + 1;
                    if (frame.keyFrame == 1) {
                        --keyFrameCount;
                        ++outKey;
                    }
                    ++head;
                    OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#hit frame " + frame.frameIndex + ", next  -> " + nextFrameIndex);
                    ++hitNext;
                    ++outCount;
                    return frame;
                }
                //如果关键帧，跳到关键帧
                if (keyFrameCount > 0) {
                    //beginIndex inclusive, endIndex exclusive
                    int index = head;
                    while (index < tail) {
                        frame = frames[index];
                        if (frame.keyFrame == 1) {
                            break;
                        }
                        ++index;
                    }
                    if (index < tail && frame.keyFrame == 1) {
                        //找到帧了，消费掉
                        nextFrameIndex = frame.frameIndex + 1;
                        --keyFrameCount;
                        outDrop += (index - head);
                        for (int k = head; k < index; ++k) {
                            droppedFrames.add(frames[k]);
                        }
                        ++hitNextKey;
                        ++outKey;
                        ++outCount;
                        head = index + 1;
                        OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#miss next frame, but has key frame pop. next-> " + nextFrameIndex);
                        return frame;
                    }
                } else {
                    //size估算
                    long timeInterval = frames[tail-1].absTimestamp - lastTimestamp;
                    // Same request rule as pollBuffered but strictly more than 300 ms;
                    // lastTimestamp only changes in pollBuffered.
                    if ((tail - head > 3 || timeInterval > 300) && keyFrameRequester != null) {
                        keyFrameRequester.requestKeyFrame(streamId);
                        OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#request key frame. next-> " + nextFrameIndex);
                    }
                    OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#nothing. next-> " + nextFrameIndex);
                }
            } else {
                // Start-up path as in pollBuffered: skip to the first key frame, dropping what
                // precedes it.
                if (keyFrameCount != 0) {
                    for (int k = head; k < tail; ++k) {
                        BufferedFrame frame = frames[k];
                        if (frame != null && frame.keyFrame == 1) {
                            expectingNext = true;
                            nextFrameIndex = frame.frameIndex + 1;
                            --keyFrameCount;
                            head = k + 1;
                            OrcTrace.logDebug("VideoBuffer_J",streamId,"poll#key not pop, has key pop. next -> " + nextFrameIndex);
                            ++outCount;
                            ++outKey;
                            return frame;
                        }
                       ++outDrop;
                        droppedFrames.add(frame);
                    }
                }
            }
            ++outNull;
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Logs the counters if a group was active, clears all slots and decoding state, and restarts
     * the statistics clock; offer calls it with the lock already held, which the reentrant lock
     * permits.
     */
    public void reset() {
        lock.lock();
        try {
            if (currentGroup >= 0) {
                StringBuilder stat = new StringBuilder();
                stat.append("Statistic {");
                stat.append(" OutNull:").append(outNull);
                stat.append(" OutKey:").append(outKey);
                stat.append(" OutDrop:").append(outDrop);
                stat.append(" InDrop:").append(inDrop);
                stat.append(" HitNext:").append(hitNext);
                stat.append(" HitNextKey:").append(hitNextKey);
                stat.append(" HitGroup:").append(hitGroup);
                stat.append(" HitGroupL0:").append(hitGroupL0);
                stat.append(" HitGroupL1:").append(hitGroupL1);
                stat.append(" Out:").append(outCount);
                stat.append(" In:").append(inCount);
                stat.append(" Duration:").append(SystemClock.elapsedRealtime() - statsStartMs);
                stat.append(" }");
                OrcTrace.logInfo("VideoBuffer_J", stat.toString());
            }
            Arrays.fill(frames, null);
            head = 0;
            tail = 0;
            expectingNext = false;
            lastGroup = -1;
            nextFrameIndex = -1;
            keyFrameCount = 0;
            buffering = true;
            currentGroup = -1;
            mode = 0;
            
            inDrop = 0;
            outDrop = 0;
            outKey = 0;
            hitNext = 0;
            hitNextKey = 0;
            hitGroup = 0;
            hitGroupL0 = 0;
            hitGroupL1 = 0;
            outNull = 0;
            outCount = 0;
            inCount = 0;
            statsStartMs = SystemClock.elapsedRealtime();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets a caller check for pending dropped frames without copying the list.
     */
    public boolean hasDroppedFrames()
    {
    	boolean result = false;
    	try {
			lock.lock();
			result = droppedFrames.size() > 0;
		}
    	finally {
    		lock.unlock();
		}
    	return result;    	
    }

    /**
     * Returns a copy and clears the list, so each dropped frame is handed out by exactly one call.
     */
    public List drainDroppedFrames()
    {
    	List result = null;
    	try {
			lock.lock();
			result = new ArrayList(droppedFrames);
			droppedFrames.clear();
		}
    	finally {
    		lock.unlock();
		}
    	return result;
    }
    
    /**
     * Returns 0 when the frame is stored and -1 when it is null, older than the next expected
     * index, or refused because the buffer is full.
     */
    public int offer(BufferedFrame frame) {
        if (frame == null) {
            return -1;
        }
        lock.lock();
        Log.d("VideoBuffer_J", "offer " + frame.frameIndex );

        // A new group means a new stream session: everything is reset and mode follows the group's
        // low bit, e.g. group 3 gives mode 1 and group 4 gives mode 0.
        if (frame.group != currentGroup) {
            reset();
            currentGroup = frame.group;
            mode = (currentGroup & 0x1) != 0 ?  1 : 0;
        }
        ++inCount;

        try {
        	// The first frame after a reset is not a key frame; polls return nothing until one
        	// arrives, so one is requested at once.
        	if (inCount == 1 && frame.keyFrame != 1  && keyFrameRequester != null){
                keyFrameRequester.requestKeyFrame(streamId);
            }
            // Frames behind the playback position can never be output.
            if (frame.frameIndex < nextFrameIndex) {
                OrcTrace.logDebug("VideoBuffer_J",streamId,"offer# current < next  " + frame.frameIndex +". next->" + nextFrameIndex);
                ++inDrop;
                droppedFrames.add(frame);
                return -1;
            }
            
            // An empty window is rewound to slot 0, which delays the compaction below.
            if (tail == head) {
            	tail = head = 0;
            }

            // Full: a high-priority oldest frame is kept and a normal incoming frame is refused;
            // otherwise the oldest frame is evicted to make room.
            if (tail - head >= capacity) {
            	++inDrop;
            	BufferedFrame f = frames[head];
            	if (f.highPriority && !frame.highPriority) {
            		droppedFrames.add(frame);
            		OrcTrace.logDebug("VideoBuffer_J",streamId,"offer# full drop  " + frame.frameIndex +". next->" + nextFrameIndex);
                    return -1;
            	}
            	
                ++head;
                if (f.keyFrame == 1) {
                    --keyFrameCount;
                }
                droppedFrames.add(f);
                OrcTrace.logDebug("VideoBuffer_J",streamId,"offer# full drop  " + f.frameIndex +". next->" + nextFrameIndex);
            }

            // Window reached the array end: move it to the front, e.g. head 10 and tail 45 copy 35
            // frames to slots 0-34, giving head 0 and tail 35.
            if (tail >= capacity) {
                int size = tail - head;
                System.arraycopy(frames, head, frames, 0, size);
                head = 0;
                tail = size;
            }
            frames[tail++] = frame;
            // Re-sorting after each insert keeps the lowest frameIndex at head even when frames
            // arrive out of order; the object sort is stable, so equal indices keep arrival order.
            Arrays.sort(frames, head, tail, frameIndexComparator);
            if (tail - head >= 2) {
                buffering = false;
            }
            if (frame.keyFrame == 1) {
                ++keyFrameCount;
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    //小了在前, 大了在后
    private final Comparator frameIndexComparator = new Comparator() {
        @Override
        public int compare(Object v, Object v2) {
            BufferedFrame f1 = (BufferedFrame)v;
            BufferedFrame f2 = (BufferedFrame)v2;
            if (f1 == f2) {
                return 0;
            }
            return  f1.frameIndex < f2.frameIndex ? -1 : (f1.frameIndex == f2.frameIndex ? 0 : 1);
        }
    };

    
}
