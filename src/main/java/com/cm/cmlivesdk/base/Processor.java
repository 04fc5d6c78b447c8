/*
 * Defines a FrameListener that reports readiness, errors, destruction and QoS stats to a
 * ProcessorListener, along with the helpers that build those stats. BatchScheduler runs a tick on
 * a Handler that reposts itself every interval seconds. On each tick it calls onTick, then takes
 * every batch whose tick count divides the current tick number, closes its TimedStats, adds the
 * shared extras, passes the stats to the batch's listeners and starts the stats again. Between
 * ticks, recordStat adds counters to every batch while holding that batch's lock. Stats are only
 * recorded after start has been called.
 */
package com.cm.cmlivesdk.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.cm.cmlivesdk.base.Frame.StreamType;
import com.cm.cmlivesdk.base.Processor.QosStats.Action;
import com.cm.cmlivesdk.base.Processor.QosStats.Endpoint;
import com.cm.cmlivesdk.base.Processor.QosStats.Unit;

import app.rtc.util.BackgroundHandler;
import camera.reader.NanoClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public interface Processor extends Frame.FrameListener {
    public interface QosStats {
        public static enum Endpoint {
            INPUT, OUTPUT
        }

        public static enum Action {
            KEEP, DROP
        }

        public static enum Unit {
            FRAME, BYTE
        }
    }

    public static interface ProcessorListener {
        void onProcessorReady();

        /**
         * Fired when stats are generated
         */
        void onStats(QosStats stats);

        /**
         * Fired when processor encounters error
         */
        void onProcessorError(int code, String description);

        void onProcessorDestroyed();
    }

    /**
     * Values are stored as longs in one Bundle under keys prefixed with l_, and writes are ignored
     * unless a tick is open, meaning tickStartNanos is non-zero.
     */
    static class TimedStats implements QosStats {
        public static final String TICK_START = keyFor("tick_start"), TICK_END = keyFor("tick_end");
        public Bundle bundle = new Bundle();
        /**
         * tickDurationMs holds the offset of the tick's start from the base time in milliseconds,
         * not the length of the tick.
         */
        public long tickStartNanos, tickDurationMs;

        public static String keyFor(String name) {
            return "l_" + name;
        }

        public static String keyFor(StreamType streamType, Endpoint endpoint, Action action, Unit unit) {
            return keyFor(streamType + "_" + endpoint + "_" + action + "_" + unit);
        }

        public boolean isTicking() {
            return tickStartNanos != 0;
        }

        public void endTick() {
            long nowNanos = NanoClock.nowNanos();
            long tickDurationNanos = nowNanos - tickStartNanos;
            // TICK_END is the start offset plus the elapsed whole milliseconds: with base 0, a
            // start at 10 s gives 10000 and an end 2.5 s later gives 12500. It is written before
            // tickStartNanos is reset because putValue drops writes once the tick is closed.
            putValue(TICK_END, tickDurationMs + tickDurationNanos / 1000000);
            tickStartNanos = 0;
        }

        public void startTick(long baseTimeNanos) {
            tickStartNanos = NanoClock.nowNanos();
            long tickOffsetNanos = tickStartNanos - baseTimeNanos;
            tickDurationMs = tickOffsetNanos / 1000000;
            putValue(TICK_START, tickDurationMs);
        }

        public void putValue(String key, long value) {
            if (isTicking()) {
                bundle.putLong(key, value);
            }
        }

        public void addValue(String key, long delta) {
            if (isTicking()) {
                // Bundle.getLong returns 0 for a missing key, so the first delta starts the sum.
                bundle.putLong(key, bundle.getLong(key) + delta);
            }
        }

        public void recordStat(StreamType streamType, Endpoint endpoint, Action action, Unit unit, long value) {
            addValue(keyFor(streamType, endpoint, action, unit), value);
        }

        public void clear() {
            bundle.clear();
        }
    }

    static class BatchScheduler {
        public static abstract interface StatsListener {
            void onStats(QosStats stats);
        }

        public static class Batch {
            public TimedStats stats = new TimedStats();
            public final Object lock = new Object();
            public HashSet<StatsListener> listeners = new HashSet<StatsListener>();
            /**
             * Counted in ticks, not seconds.
             */
            public int interval;
        }

        public AtomicBoolean running = new AtomicBoolean(false);
        public Handler handler;
        public int interval;
        public ReentrantReadWriteLock batchLock = new ReentrantReadWriteLock();
        public SparseArray<Batch> batches = new SparseArray<Batch>();
        /**
         * tickCount counts flushes and only ever grows; startTime is the base for every batch's
         * tick offsets and is set again on each start.
         */
        public long tickCount, startTime;
        public ReentrantReadWriteLock extrasLock = new ReentrantReadWriteLock();
        public HashMap<String, String> extras = new HashMap<String, String>();

        public Callback messageCallback = new Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages still queued after stop are consumed without being rescheduled, which
                // ends the tick loop.
                if (!running.get()) {
                    return true;
                }
                switch (msg.what) {
                case 1:
                    scheduleTick();
                    break;
                }
                return true;
            }
        };

        public BatchScheduler(int interval) {
            this(interval, BackgroundHandler.getInstance().thread.getLooper());
        }

        public BatchScheduler(int seconds, Looper looper) {
            // The tick period in seconds is at least 1, so 0 or a negative value becomes 1.
            interval = Math.max(seconds, 1);
            handler = new Handler(looper, messageCallback);
        }

        /**
         * Runs at the start of every flush, before any batch is read; it does nothing here.
         */
        public void onTick() {

        }

        public void clearBatches() {
            batchLock.writeLock().lock();
            // The listener sets are emptied along with the map, so a Batch still referenced
            // elsewhere keeps no listeners.
            for (int i = 0; i < batches.size(); i++) {
                batches.valueAt(i).listeners.clear();
            }
            batches.clear();
            batchLock.writeLock().unlock();
        }

        public void start() {
            if (!running.get()) {
                running.set(true);
                startTime = NanoClock.nowNanos();
                // Drops any pending tick so that only one chain runs, then posts the first tick
                // immediately; on the very first run tickCount is 0, so each batch only opens its
                // stats and reports nothing.
                handler.removeMessages(1);
                handler.sendMessage(handler.obtainMessage(1, interval, 0));
            }
        }

        public void stop() {
            if (running.get()) {
                running.set(false);
                handler.removeMessages(1);
            }
        }

        public void addListener(int batchInterval, StatsListener listener) {
            if (listener == null) {
                return;
            }

            // Round the requested interval up to a multiple of the tick interval
            int adjustedInterval = batchInterval > interval ? ((batchInterval + interval - 1) / interval) : 1;

            batchLock.writeLock().lock();

            Batch batch = batches.get(adjustedInterval);
            if (batch == null) {
                batches.put(adjustedInterval, batch = new Batch());
                batch.interval = adjustedInterval;
            }
            batch.listeners.add(listener);

            batchLock.writeLock().unlock();
        }

        public final void scheduleTick() {
            flush();
            // Removing first keeps a single pending tick; the next tick runs after interval
            // seconds and reposts itself in turn.
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1, interval, 0), interval * 1000L);
        }

        public final void flush() {
            if (!running.get()) {
                return;
            }

            onTick();

            batchLock.readLock().lock();

            for (int i = 0; i < batches.size(); i++) {
                Batch batch = batches.valueAt(i);
                // A batch fires on tick numbers that are multiples of its count, so a 3-tick batch
                // fires at 0, 3 and 6; a batch that is not yet ticking is only opened, so its
                // first report covers a full period.
                if (tickCount % batch.interval == 0) {
                    synchronized (batch.lock) {
                        if (batch.stats.isTicking()) {
                            batch.stats.endTick();
                            extrasLock.readLock().lock();
                            for (Entry<String, String> entry : extras.entrySet()) {
                                batch.stats.bundle.putString(entry.getKey(), entry.getValue());
                            }
                            extrasLock.readLock().unlock();
                            for (StatsListener listener : batch.listeners) {
                                // Every listener receives the same TimedStats object, which is
                                // cleared right afterwards, so a listener must read or copy the
                                // bundle inside onStats.
                                listener.onStats(batch.stats);
                            }
                        }
                        batch.stats.clear();
                        // Restarting under the same lock means recordStat can never land between
                        // the clear and the new tick.
                        batch.stats.startTick(startTime);
                    }
                }
            }

            batchLock.readLock().unlock();

            tickCount++;
        }

        public void recordStat(StreamType streamType, Endpoint endpoint, Action action, Unit unit, long value) {
            if (!running.get()) {
                return;
            }

            batchLock.readLock().lock();

            for (int i = 0; i < batches.size(); i++) {
                Batch batch = batches.valueAt(i);
                synchronized (batch.lock) {
                    // Each value goes to every batch whatever its count, so a 3-tick batch sums
                    // three ticks' worth of values; a batch that is not yet ticking drops them.
                    batch.stats.recordStat(streamType, endpoint, action, unit, value);
                }
            }

            batchLock.readLock().unlock();
        }
    }
}
