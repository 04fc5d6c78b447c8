/*
 * Offers one shared instance for the process plus static reporting calls that use it. getInstance
 * builds the instance with double-checked locking and starts it before publishing it, so a
 * non-null instance always has an initialized handler. Before that, crash reports only log a
 * warning and events are dropped silently.
 */
package orion.hawk;

import android.content.Context;
import android.os.Bundle;

import orion.base.core.util.Logger;

public class OrionHawk {

    public final CrashHandler handler;
    /**
     * Marked volatile so a thread that reads it outside the lock sees a fully built and started
     * instance.
     */
    public volatile static OrionHawk instance;
    
    public OrionHawk(Context context) {
        this.handler = new CrashHandler(context);
    }

    public static OrionHawk getInstance(Context context) {
        if (instance == null) {
            synchronized (OrionHawk.class) {
                if (instance == null) {
                    OrionHawk hawk = new OrionHawk(context);
                    // Starting before the assignment means other threads never see an unstarted
                    // handler. Only the context from the first call is used; later contexts are
                    // ignored.
                    hawk.start();
                    instance = hawk;
                }
            }
        }
        return instance;
    }

    public final void start() {
        Logger.logInfo("Orion Hawk init");
        handler.init();
    }

    public static void reportCrash(Thread thread, Throwable throwable, Bundle bundle) {
        if (instance == null) {
            Logger.logWarning("Must Initialize OrionHawk (invoke with method) before using singleton()");
            return;
        }
        instance.handler.recordCrash(thread, throwable, bundle);
    }

    public static void reportThrowable(Throwable throwable, Bundle bundle) {
        if (instance == null) {
            Logger.logWarning("Must Initialize OrionHawk (invoke with method) before using singleton()");
            return;
        }
        // The current thread is reported as the crashing thread.
        instance.handler.recordCrash(Thread.currentThread(), throwable, bundle);
    }

    public static void logEvent(String type, String message, Bundle bundle) {
        if (instance == null) {
            return;
        }
        instance.handler.recordEvent(type, message, bundle);
    }

}
