package com.lanvitor.rtc.render;

/**
 * A view that shows one user's video through the engine's own renderer.
 */
public class LVDisplayView {
    public String userId;

    public LVDisplayView(String userId) {
        this.userId = userId;
    }
}
