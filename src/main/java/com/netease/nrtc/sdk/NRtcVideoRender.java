/*
 * Public render view type that hands each of its four constructor forms, from Context alone up to
 * Context, AttributeSet and two style ints, straight to RtcVideoCanvas; NRtc.setupVideoCanvas
 * takes this type.
 */
package com.netease.nrtc.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvas;

public class NRtcVideoRender extends RtcVideoCanvas {
    public NRtcVideoRender(Context context, AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NRtcVideoRender(Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NRtcVideoRender(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public NRtcVideoRender(Context context) {
        super(context);
    }
}
