// Stand-in for the WebRTC-derived YuvConverter of the LinkV SDK (org.webrtc.YuvConverter), the GL converter
// from textures to I420. Nothing on the JVM converts, so it holds no GL state.
package com.lanvitor.rtc.internal.src;

public class YuvConverter {
    public YuvConverter() {
    }
}
