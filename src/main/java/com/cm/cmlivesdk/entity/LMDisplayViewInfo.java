/*
 * Adds an Android Context and a frame renderer to the display settings. Its own setters return
 * LMDisplayViewInfo, but inherited setters return LMDisplayView, so call this class's setters
 * first in a chain.
 */
package com.cm.cmlivesdk.entity;

import android.content.Context;

import live.render.VideoRenderer;

public class LMDisplayViewInfo extends LMDisplayView {
    public Context displayContext;
    public VideoRenderer displayRender;

    public Context getDisplayContext() {
        return displayContext;
    }

    public VideoRenderer getDisplayRender() {
        return displayRender;
    }

    public LMDisplayViewInfo setDisplayContext(Context displayContext) {
        this.displayContext = displayContext;
        return this;
    }

    public LMDisplayViewInfo setDisplayRender(VideoRenderer displayRender) {
        this.displayRender = displayRender;
        return this;
    }
}
