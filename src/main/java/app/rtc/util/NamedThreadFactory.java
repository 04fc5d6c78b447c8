/*
 * Creates non-daemon, normal-priority threads named from a label, a process-wide pool counter and
 * a per-factory thread counter. For example, if this is the first factory created with "WriteLog",
 * its first thread is named WriteLog.pool-1-thread-1.
 */
package app.rtc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public static final AtomicInteger poolCount = new AtomicInteger(1);
    public final ThreadGroup group;
    public final AtomicInteger threadNumber;
    public final String namePrefix;

    public NamedThreadFactory(String poolSign) {
        threadNumber = new AtomicInteger(1);
        // New threads join the security manager's thread group when one is installed, otherwise
        // the constructing thread's group.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            group = sm.getThreadGroup();
        } else {
            group = Thread.currentThread().getThreadGroup();
        }
        namePrefix = poolSign + ".pool-" + poolCount.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        // A stack size of 0 means no size is requested.
        Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
