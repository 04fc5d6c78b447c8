/*
 * Keeps a repeating NTP sync running on its own HandlerThread, trying the servers in list order
 * until one answers. Each success stores the offset between NTP time and elapsedRealtime, so
 * current NTP time is estimated as elapsedRealtime plus that offset. Before the first success,
 * every time query returns -1. After a success the next sync is five minutes later; after a
 * failure the retry delay grows in 500 ms steps up to 30 s.
 */
package app.rtc.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;

public class NtpTimeHelper {
    public static ArrayList<String> ntpServers = new ArrayList<>();

    static {
        ntpServers.add("pool.ntp.org");
        ntpServers.add("north-america.pool.ntp.org");
        ntpServers.add("europe.pool.ntp.org");
    }


    public static NtpTimeHelper instance;
    /**
     * Holds NTP epoch milliseconds minus elapsedRealtime at reception; the initial -1 is never
     * used because toNtpTime checks synced first.
     */
    public volatile long offsetMs = -1;

    public volatile boolean synced = false;

    /**
     * @return System.currentTimeMillis()，没有同步成功返回-1
     */
    public static long getNtpTime() {
        return NtpTimeHelper.getInstance().getCurrentTime();
    }

    public static NtpTimeHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NtpTimeHelper();
            }
            return instance;
        }
    }


    public static void start() {
        NtpTimeHelper.getInstance().startSync();
    }

    public static void stop() {
        NtpTimeHelper.getInstance().stopSync();
    }

    public static final Object lock = new Object();

    public HandlerThread syncThread;
    public Handler syncHandler;
    public long syncIntervalMs;

    public boolean running;

    /**
     * The running flag keeps repeated calls from starting a second thread; the first sync runs 10
     * ms after start.
     */
    public final void startSync() {
        if (!running) {
            syncIntervalMs = 500;
            syncThread = new HandlerThread("NetTimeHelper.updateThread");
            syncThread.start();
            running = true;
            syncHandler = new Handler(syncThread.getLooper());
            syncHandler.postDelayed(syncTask, 10);
        }
    }


    /**
     * quitSafely ends the loop once already-due messages are handled; a later startSync creates a
     * fresh thread and handler.
     */
    public final void stopSync() {
        if (running) {
            if (syncThread != null) {
                syncHandler.removeCallbacks(syncTask);
                syncThread.quitSafely();
                running = false;
            }
        }
    }

    /**
     * 通过子线程进行同步任务
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // Dropping any other queued copy of this task keeps exactly one pending run after it
            // reschedules itself.
            syncHandler.removeCallbacks(this);
            boolean success = false;
            NtpClient client = new NtpClient();
            for (String server : ntpServers) {
                // Each server gets a 5000 ms socket timeout, so a round in which all three fail
                // waits at least about 15 s before rescheduling.
                if (client.query(server, 5000)) {
                    success = true;
                    break;
                }
            }
            long nextTime;
            if (success) {
                onSyncResult(client.getCorrectedTime(), client.getReceivedAt());
                nextTime = 1000 * 60 * 5; // delay to 5 min
                syncIntervalMs = 500;

            } else {
                nextTime = syncIntervalMs;
                // Failure n waits 500 × n ms: 500, 1000, 1500 and so on, until the delay reaches
                // 30000 at the 60th consecutive failure. A success resets it to 500.
                syncIntervalMs = Math.min(30 * 1000, syncIntervalMs + 500);
            }
            if (nextTime > 0) {
                syncHandler.postDelayed(this, nextTime);
            }
        }
    };

    public final void onSyncResult(long ntpTime, long ntpTimeRef) {
        // For example, with ntpTime 1,000,000 and elapsedRealtime 40,000 the offset is 960,000, so
        // a later elapsedRealtime of 45,000 maps to 1,005,000.
        offsetMs = ntpTime - ntpTimeRef;
        synced = true;
    }

    public long getCurrentTime() {
        return toNtpTime(SystemClock.elapsedRealtime());
    }

    /**
     * The argument must be an elapsedRealtime reading, since the offset was taken against that
     * clock.
     */
    public long toNtpTime(long time) {
        if (synced) {
            return time + offsetMs;
        }
        return -1;
    }
}
