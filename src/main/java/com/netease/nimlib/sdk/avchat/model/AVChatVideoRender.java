/*
 * Exposes the RtcVideoCanvas rendering type under this package's name; each of its four
 * constructors passes its arguments unchanged to the matching superclass constructor and adds no
 * state or behavior of its own.
 */
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvas;

public class AVChatVideoRender extends RtcVideoCanvas {
    public AVChatVideoRender(Context context) {
        super(context);
    }

    public AVChatVideoRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatVideoRender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AVChatVideoRender(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
