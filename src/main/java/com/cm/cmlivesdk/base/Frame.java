/*
 * Holds one media payload as a byte array with a valid length, a timestamp and a stream type, and
 * defines the listener and filter contracts used to pass frames around. Once the array is reused
 * through ensureCapacity or readFrom it can be longer than the valid data, so readers should use
 * length rather than data.length.
 */
package com.cm.cmlivesdk.base;

import camera.reader.ObserverList;

import java.nio.ByteBuffer;

public class Frame {
    /**
     * Shared instances with no data and timestamp 0; EMPTY has stream type UNKNOWN and EMPTY_VIDEO
     * has VIDEO.
     */
    public static final Frame EMPTY = new Frame();
    public static final Frame EMPTY_VIDEO = new Frame(0, StreamType.VIDEO);
    public byte[] data;
    public int length;
    public long timestamp;
    public StreamType streamType;

    public Frame() {
        this(0, StreamType.UNKNOWN);
    }

    public Frame(long timestamp, StreamType streamType) {
        this(null, timestamp, streamType);
    }

    public Frame(byte[] data, long timestamp, StreamType type) {
        setData(data);
        setTimestamp(timestamp);
        setStreamType(type);
    }

    /**
     * System.nanoTime is monotonic and not wall-clock time, so its values only mean something as
     * differences.
     */
    public static long currentNanos() {
        return System.nanoTime();
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setData(byte[] data) {
        this.data = data;
        // A null array gives length 0.
        this.length = data != null ? data.length : 0;
    }

    public void ensureCapacity(int newLength) {
        // The array only grows: the old bytes are copied to the front of the new array, and length
        // is left unchanged.
        if ((data == null) || (data.length < newLength)) {
            byte[] newArr = new byte[newLength];
            if (data != null) {
                System.arraycopy(data, 0, newArr, 0, data.length);
            }
            data = newArr;
        }
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public void readFrom(ByteBuffer buffer) {
        int remaining = buffer.remaining();
        ensureCapacity(remaining);
        // Copies every remaining byte and moves the buffer position to its limit; with 300 bytes
        // left and a 1024-byte array, the array is kept and length becomes 300.
        buffer.get(data, 0, remaining);
        length = remaining;
    }

    public enum StreamType {
        UNKNOWN, AUDIO, VIDEO
    }

    public interface FrameFilter {
        FrameFilter REJECT_ALL = new FrameFilter() {
            @Override
            public boolean accept(Frame frame, boolean isVideo) {
                return false;
            }
        };
        boolean accept(Frame frame, boolean isVideo);
    }

    public interface FrameListener {
        void onFrame(Frame frame);
    }

    public static class FrameDispatcher extends ObserverList<FrameListener> {
        public void dispatch(Frame frame) {
            // Null frames are dropped here, and notifyObserver casts the extra back to Frame and
            // skips null observers.
            if (frame != null) {
                notifyObservers(frame);
            }
        }

        @Override
        public void notifyObserver(FrameListener observer, Object extra) {
            if (observer != null) {
                observer.onFrame((Frame) extra);
            }
        }
    }
}
