package com.netease.nrtc.util.pool;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.trace.OrcTrace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Frame数据池，提供复用
 */
public final class FramePool {
    /**
     * Subtracting capacities cannot overflow because both are non-negative.
     */
    protected static final Comparator capacityComparator = new Comparator() {
        /**
         * Compares two {@code NRtcVideoFrame} objects based on size
         *
         * @param object1 The first object to be compared.
         * @param object2 The second object to be compared.
         * @return a negative integer, zero, or a positive integer if the size of first argument
         * is less than, equal to, or greater than the size of the second.
         */
        @Override
        public final int compare(Object object1, Object object2) {
            int value = ((NRtcVideoFrame) object1).data.capacity() - ((NRtcVideoFrame) object2).data.capacity();
            return value;
        }
    };

    /**
     * Kept sorted by ascending data capacity. pooledBytes is always the sum of the capacities of
     * the frames in this list.
     */
    private List frames;
    private int pooledBytes;

    private Class frameClass;
    private int maxBytes;
    private int maxCount;
    public FramePool(Class cls, int maxSize) {
        this.frames = new ArrayList(64);
        maxBytes = maxSize;
        // The pool never holds more than 30 frames, whatever maxSize is.
        maxCount = 30;
        frameClass = cls;
        // cls also needs an accessible no-argument constructor, or acquireFrame returns null.
        if (!NRtcVideoFrame.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException("The element type error");
        }
    }

    /**
     * Because the list is sorted, this picks the smallest pooled frame that is large enough. A new
     * frame gets a direct buffer of exactly bufferSize and is not counted in pooledBytes until it
     * is released. A null bufferSize throws when unboxed.
     */
    public final synchronized NRtcVideoFrame acquireFrame(Integer bufferSize) {
        for (int i = 0; i < frames.size(); i++) {
            NRtcVideoFrame frame = (NRtcVideoFrame) frames.get(i);
            if (frame.data.capacity() >= bufferSize) {
                pooledBytes -= frame.data.capacity();
                frames.remove(i);
                return frame;
            }
        }
        // creates a new instance
        try {
            OrcTrace.logDebug("FramePool", "new instance, size " + bufferSize);
            NRtcVideoFrame frame = (NRtcVideoFrame) frameClass.newInstance();
            frame.data = ByteBuffer.allocateDirect(bufferSize);
            return frame;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 清理池中全部已有数据
     */
    public final synchronized void clear() {
        frames.clear();
        pooledBytes = 0;
    }

    /**
     * 归还一帧数据
     *
     * @param frame 待归还的frame
     * @return 是否放入池中
     */
    public final synchronized boolean release(NRtcVideoFrame frame) {
        return addToPool(frame);
    }

    /**
     * 归还一组数据
     *
     * @param frameList 待归还的frame列表
     * @return 始终返回true
     */
    public final synchronized boolean releaseAll(List frameList) {
        Iterator iterator = frameList.iterator();
        while (iterator.hasNext()) {
            NRtcVideoFrame frame = (NRtcVideoFrame) iterator.next();
            addToPool(frame);
        }
        // Always true, even when some frames were not pooled.
        return true;
    }

    private boolean addToPool(NRtcVideoFrame frame) {
        if ((frame == null) || (frame.data.capacity() > maxBytes) || frames.contains(frame)) {
            return false;
        }
        // Undefined behavior if |frame| changes its
        // capacity.
        int pos = Collections.binarySearch(frames, frame, capacityComparator);
        if (pos < 0) {
            // A miss returns -(insertion point) - 1, so -3 becomes index 2.
            pos = pos * -1 - 1;
        }
        frames.add(pos, frame);
        pooledBytes += frame.data.capacity();
        int index = 0;
        // Evicts from index 0, so the smallest frames go first until both limits hold.
        while (pooledBytes > maxBytes || frames.size() > maxCount) {
            NRtcVideoFrame smallest = (NRtcVideoFrame) frames.remove(index);
            pooledBytes -= smallest.data.capacity();
        }
        return true;
    }
}
