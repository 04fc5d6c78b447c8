// Stand-in for the hardware encoder of the LinkV SDK's WebRTC-derived layer: only the shared EGL context
// that the SDK hands it (null clears it) is kept; no encoder runs here.
package com.lanvitor.rtc.internal.src;

import android.opengl.EGLContext;

public class HardwareVideoEncoder {
    public static volatile EGLContext sharedEglContext;

    public static void setEGLContext(EGLContext context) {
        sharedEglContext = context;
    }
}
