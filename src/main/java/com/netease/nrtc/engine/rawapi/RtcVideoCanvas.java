/*
 * Video render view that adds nothing to SurfaceViewRender. Each of its four constructors passes
 * its arguments straight to the matching superclass constructor, so it can be built in code or
 * inflated from a layout through the Context and AttributeSet form.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

public class RtcVideoCanvas extends SurfaceViewRender {

    public RtcVideoCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RtcVideoCanvas(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
    }

    public RtcVideoCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtcVideoCanvas(Context context) {
        super(context);
    }
}
