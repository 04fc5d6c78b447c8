package device.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The crash SDK's worker: one daemon thread, so reports are written and sent in order.
 */
public class ExecutorFactory {

    public static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "OrionHawk-worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
