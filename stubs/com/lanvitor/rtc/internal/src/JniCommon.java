// Stand-in for the WebRTC-derived JniCommon of the LinkV SDK (signatures as org.webrtc.JniCommon), whose
// buffer natives become plain Java: a direct buffer is allocated by the JVM and freed by its collector.
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

public class JniCommon {
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
