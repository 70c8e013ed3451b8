/*
 * Carries a minimum, initial and maximum bitrate and checks min ≤ init ≤ max when built; the
 * two-argument form derives init as 80 % of max, raised to min when lower.
 */
package com.netease.nrtc.util.bitrate;

import com.netease.nrtc.util.Preconditions;

public final class BitrateRange {
    public int min;
    public int max;
    public int init;

    public BitrateRange(int min, int init, int max) {
        Preconditions.checkArgument(min <= max && init >= min && init <= max);
        this.min = min;
        this.max = max;
        this.init = init;
    }

    public BitrateRange(int min, int max) {
        Preconditions.checkArgument(max >= min);
        this.max = max;
        this.min = min;
        this.init = (max * 80) / 100;
        // Example: min 9000 and max 10000 give 8000, which is raised to 9000.
        if (this.init < min) {
            this.init = min;
        }
    }

    @Override
    public final String toString() {
        return "[min:" + this.min + ", init:" + this.init + ", max:" + this.max + "]";
    }
}
