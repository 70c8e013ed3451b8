package com.netease.nrtc.video2.engine;

import com.netease.nrtc.util.FitSize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AspectRatios {
    public static volatile HashMap ratios = null;

    /**
     * 获取比例在系统预定的比例中最合适的一个
     *
     * @param width The target frame width.
     * @param height The target frame height.
     * @return The key of the best fit ratio.
     */
    public static int closestRatioIndex(int width, int height) {
        if (ratios == null) {
            init();
        }
        int ratio = 0;
        float target = (float)width/height;
        float diff = Float.MAX_VALUE;
        Iterator iterator = ratios.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            FitSize size = (FitSize)entry.getValue();
            float value = (float)size.width/size.height;
            float d = Math.abs(value - target);
            if (d < diff) {
                diff = Math.abs(value - target);
                ratio = (Integer)entry.getKey();
            }
        }
        return ratio;
    }

    /**
     * The null check inside the lock stops a second concurrent caller from rebuilding the table.
     * The table is published only once filled, so a reader without the lock never sees it partly
     * built.
     */
    public static synchronized void init() {
        if (ratios != null) {
            return;
        }
        HashMap table = new HashMap();
        table.put(1, new FitSize(1, 1));
        table.put(2, new FitSize(3, 2));
        table.put(3, new FitSize(2, 3));
        table.put(4, new FitSize(4, 3));
        table.put(5, new FitSize(3, 4));
        table.put(6, new FitSize(16, 9));
        table.put(7, new FitSize(9, 16));
        ratios = table;
    }
}
