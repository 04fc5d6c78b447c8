// Stand-in for the WebRTC-derived ThreadUtils of the LinkV SDK (signatures as org.webrtc.ThreadUtils).
package com.lanvitor.rtc.internal.src;

public class ThreadUtils {
    /** Waits up to timeoutMs for the thread to end, ignoring interrupts; true if it ended. */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = end - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
