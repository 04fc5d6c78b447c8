/*
 * Lazily builds one process-wide background thread with its own message loop and hands out a
 * Handler bound to that loop, so callers can post work off their own thread. The thread is started
 * before its Looper is read, because getLooper only returns a looper for a started thread.
 */
package app.rtc.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BackgroundHandler {
    public HandlerThread thread;
    public ThreadHandler handler;
    public static BackgroundHandler instance;

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance; the
     * public constructor can still create extra threads if called directly.
     */
    public static BackgroundHandler getInstance() {
        synchronized (BackgroundHandler.class) {
            if (instance == null) {
                instance = new BackgroundHandler();
            }
        }
        return instance;
    }

    public BackgroundHandler() {
        thread = new HandlerThread("InitializeThread");
        thread.start();
        handler = new ThreadHandler(thread.getLooper());
    }

    public class ThreadHandler extends Handler {

        public ThreadHandler(final Looper looper) {
            super(looper);
        }
    }

    public static Handler getHandler() {
        return getInstance().handler;
    }
}
