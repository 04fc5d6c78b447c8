/*
 * Runs log tasks one at a time, in submission order, on a single named worker thread; a null task
 * is ignored.
 */
package app.rtc.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogExecutor {
    public static ExecutorService executor = Executors.newFixedThreadPool(1,
            new NamedThreadFactory("WriteLog"));

    public static void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        executor.execute(runnable);
    }

}
