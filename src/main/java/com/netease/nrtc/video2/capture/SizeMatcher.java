/*
 * Picks, from a list of FitSize entries, the one nearest a target size, where nearness is the sum
 * of the absolute width and height differences and Collections.min runs the search.
 */
package com.netease.nrtc.video2.capture;

import com.netease.nrtc.util.FitSize;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SizeMatcher {

    /**
     * 取离给定的宽高最近的 format
     *
     * @param formats Supported formats.
     * @param width   Target width.
     * @param height  Target height.
     * @return Closest format.
     */
    public static FitSize findClosestSize(List formats, final int width, final int height) {
        DistanceComparator distance = new DistanceComparator() {
            @Override
            int distance(Object obj) {
                FitSize current = (FitSize) obj;
                // Example: for a target of 1280x720, 1280x960 scores 0+240=240 and 960x720 scores
                // 320+0=320, so 1280x960 is chosen.
                return Math.abs(width - current.width) + Math.abs(height - current.height);
            }
        };
        // An empty list makes Collections.min throw NoSuchElementException.
        return (FitSize) Collections.min(formats, distance);
    }

    abstract static class DistanceComparator implements Comparator {
        abstract int distance(Object obj);

        private DistanceComparator() {
        }

        @Override
        public int compare(Object left, Object right) {
            return distance(left) - distance(right);
        }
    }
}
