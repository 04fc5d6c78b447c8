package device.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the crash SDK's executor; the crash path waits for its task, since the process
 * dies after it.
 */
public class TaskRunner {

    public static final long WAIT_SECONDS = 5;

    public final ExecutorService executor;

    public TaskRunner(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public void submitAndWait(Runnable task) {
        try {
            executor.submit(task).get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
