package com.netease.nrtc.util.array;

import java.util.ArrayList;
import java.util.List;

public final class IntArrays {

    /**
     * Boxes the values into a new list, in order.
     */
    public static List<Integer> asList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
