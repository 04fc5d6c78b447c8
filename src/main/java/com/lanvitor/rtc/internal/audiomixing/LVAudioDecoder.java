/*
 * Decodes an audio file, given as a file path or as an app asset, and hands each decoded buffer
 * with the current volume to native code for mixing. startAudioMixing selects the first audio
 * track, starts a MediaCodec decoder, initialises the native cache and launches one decode thread.
 * That thread calls decodeFrame in a loop, queuing one sample and draining one output buffer per
 * call. The control methods run on the caller's thread and reach the decode thread only through
 * volatile fields such as isPaused, targetTimeMs and isReleased. When interrupted, by
 * stopAudioMixing or after the last loop, the thread tears down in releaseInternal.
 */
package com.lanvitor.rtc.internal.audiomixing;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;

import java.nio.ByteBuffer;

/**
 * <p> LKV 音频解码器</p>
 *
 */

public class LVAudioDecoder implements IAudioDecoder {
    public final static String TAG = "LVAudioDecoder";
    /**
     * Volume on the 0 to 100 scale that adjustAudioMixingVolume clamps to.
     */
    public final static int DEFAULT_MIXING_VOLUME = 50;
    /**
     * Limit on consecutive dequeue attempts in the input and output loops of decodeFrame.
     */
    public final static int MAX_DECODER_RETRY_COUNT = 100;
    /**
     * Paths that begin with this prefix are opened from app assets, with the prefix stripped.
     */
    public final static String ASSETS_PREFIX = "/assets/";

    // MISC
    public LVJNIBridge jniBridge;
    public Context context;
    /**
     * Set once the final pass has run out of samples; after that, no more input is queued.
     */
    public boolean eoInputStream = false;
    public boolean eoOutputStream = false;
    /**
     * Shared by both retry loops; reset after the input step and after each output buffer
     * received.
     */
    public int currentRetryCount = 0;
    public boolean needRewind = false;
    public boolean needRelease = false;
    // Control
    public volatile int isPaused = 0;
    public final Object resumeNotifier = new Object();
    public volatile Thread decodeThread;
    /**
     * Starts true, so every control method returns -1 until the first start; stopAudioMixing sets
     * it true again before the thread has finished.
     */
    public volatile boolean isReleased = true;
    /**
     * -1 means no seek is pending; any other value is a position in milliseconds, applied by the
     * decode thread at its next input buffer.
     */
    public volatile long targetTimeMs = -1L;

    // Task params
    public String targetFilePath;
    public boolean targetReplace;
    public int targetLoopTimes;
    /**
     * releaseInternal does not reset this, so the last volume carries over into the next task.
     */
    public int adjustVolume = DEFAULT_MIXING_VOLUME;

    // Stream params
    public MediaExtractor audioExtractor;
    public MediaCodec audioDecoder;
    public MediaFormat audioFormat;
    public int channels;
    public int sampleRate;
    public long totalLengthMs;
    public volatile long currentTimeMs;
    /**
     * Capacity of decodedBuffer; a change in output size triggers a new allocation.
     */
    public int decodedDataLength = 0;
    public ByteBuffer decodedBuffer = null;

    public LVAudioDecoder(Context context, LVJNIBridge jniBridge) {
        this.context = context;
        this.jniBridge = jniBridge;
    }

    /**
     * 把解码后的数据拷贝到直接缓冲区，并交给native混音缓存
     * @param outputBuffer decodedBytes
     * @param size 数据长度
     */
    private void cloneBuffer(ByteBuffer outputBuffer, int size) {
        // Zero-length output carries no samples and is not passed on.
        if(size <= 0) {
            return;
        }

        try {
            // The direct buffer is reused while output sizes stay the same: a 4096-byte frame
            // allocates 4096 bytes, the next 4096-byte frame reuses them, and a 2048-byte frame
            // replaces the buffer.
            if(decodedDataLength != size) {
                decodedDataLength = size;
                decodedBuffer = ByteBuffer.allocateDirect(decodedDataLength);
            }

            decodedBuffer.clear();
            // Copies all remaining bytes of the codec buffer; if they exceed the allocated size
            // the put throws, and the catch below logs the error and drops the frame.
            decodedBuffer.put(outputBuffer);
            jniBridge.cacheAudioMixingData(decodedBuffer, adjustVolume);
        } catch (Exception e) {
            Log.e(TAG, "Error when clone byte buffer: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * One step of the decode loop: queue at most one compressed sample, take at most one decoded
     * buffer, then act on any end-of-stream or rewind request raised during the step.
     */
    private void decodeFrame() {

        if (!eoInputStream) {
            int inputBuffIndex = 0;
            ByteBuffer inputBuffer;

            inputBuffIndex = audioDecoder.dequeueInputBuffer(1000L);
            // The loop tries up to 100 times with a 1 ms timeout each. If no input buffer appears,
            // this round queues nothing and the output step drains the codec, freeing its buffers.
            for(; inputBuffIndex<0; inputBuffIndex = audioDecoder.dequeueInputBuffer(1000L)) {
                if((++currentRetryCount) >= MAX_DECODER_RETRY_COUNT) {
                    Log.e(TAG, "dequeueInputBuffer failed after 100 times retry.");
                    break;
                }
            }

            if (inputBuffIndex >= 0) {
                // On API 21 and above the buffer is fetched by index; older releases index into
                // the buffer array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = audioDecoder.getInputBuffer(inputBuffIndex);
                } else {
                    inputBuffer = audioDecoder.getInputBuffers()[inputBuffIndex];
                }

                if (targetTimeMs != -1) {
                    // If need, seek to the requested position.
                    audioExtractor.seekTo(targetTimeMs*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Cleared so that each request causes exactly one seek.
                    targetTimeMs = -1;
                }

                int sampleSize = audioExtractor.readSampleData(inputBuffer, 0);
                // readSampleData returns a negative value once the track has no samples left.
                if (sampleSize <= 0) {
                    // The post-decrement compares the old count. With loopCount 1, the first end
                    // rewinds and leaves 0, and the second end marks end of stream, so the file
                    // plays twice. A negative count rewinds at each end, since every decrement
                    // moves it further below zero.
                    if (targetLoopTimes-- != 0) {
                        // Not the last repeat, need rewind after current round processing.
                        needRewind = true;
                    } else {
                        // End the stream.
                        eoInputStream = true;
                    }

                    // Queues an empty buffer so the slot still goes back to the codec and can
                    // carry the end-of-stream flag.
                    sampleSize = 0;
                }

                // Sample time is in microseconds; at the end of the track getSampleTime gives -1,
                // which integer division turns into 0.
                currentTimeMs = audioExtractor.getSampleTime() / 1000;
                {
                    int flags = audioExtractor.getSampleFlags();
                    if (eoInputStream) {
                        flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }

                    // The millisecond value goes back as microseconds, so precision below a
                    // millisecond is lost, e.g. 23219 µs becomes 23000.
                    audioDecoder.queueInputBuffer(inputBuffIndex, 0, sampleSize, currentTimeMs * 1000, flags);
                    audioExtractor.advance();
                }
            }
        }
        // Reset so that the output loop gets its own full count of attempts.
        currentRetryCount = 0;

        if(!eoOutputStream) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBuffIndex = audioDecoder.dequeueOutputBuffer(bufferInfo, 1000L);
            // Negative results include the codec's informational codes, such as a format change;
            // these are retried like timeouts and count toward the limit.
            for(; outputBuffIndex<0; outputBuffIndex = audioDecoder.dequeueOutputBuffer(bufferInfo, 1000L)) {
                if((++currentRetryCount) >= MAX_DECODER_RETRY_COUNT) {
                    break;
                }
            }

            if (outputBuffIndex >= 0) {
                currentRetryCount = 0;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // We are still at the time of loop processing, thus do not release the resource.
                    needRelease = !needRewind;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ByteBuffer outputBuffer = audioDecoder.getOutputBuffer(outputBuffIndex);
                    if (outputBuffer != null) {
                        // On API 21 and above the returned buffer is limited to the valid data, so
                        // limit() gives its size.
                        cloneBuffer(outputBuffer, outputBuffer.limit());
                    }
                }
                else {
                    cloneBuffer(audioDecoder.getOutputBuffers()[outputBuffIndex], bufferInfo.size);
                }

                // All the data transferred, need to release.
                audioDecoder.releaseOutputBuffer(outputBuffIndex, false);
            }
        }

        if(needRelease) {
            // End of stream reached, stop the decode thread.
            needRelease = false;
            // The interrupt ends the run loop, which then calls releaseInternal. isReleased stays
            // false here, but decodeThread becomes null at the end of the teardown, so
            // startAudioMixing accepts a new task.
            decodeThread.interrupt();
        }

        if (needRewind) {
            // Still in the loop, so no need to release the resources.
            needRewind = false;
            rewind();
        }
    }

    /**
     * Sets the low nibble, which is separate from the 0xf0 bits set by pauseAudioMixing; the
     * decode thread waits while either nibble is nonzero.
     */
    private void pause(){
        isPaused |= 0x0f;
    }

    /**
     * Runs on the decode thread when its loop ends, and on the caller's thread when the native
     * cache refuses to start. It stops native mixing first, then stops and frees the codec and
     * extractor and clears task state, clearing decodeThread last.
     */
    private void releaseInternal() {
        isPaused = 0;
        jniBridge.stopAudioMixing();
        targetTimeMs = -1L;
        currentTimeMs = 0L;

        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder.release();
            audioDecoder = null;
        }

        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        targetFilePath = null;
        targetLoopTimes = 0;
        channels = 0;
        sampleRate = 0;
        totalLengthMs = 0L;

        eoOutputStream = false;
        eoInputStream = false;
        decodeThread = null;
    }

    /**
     * Clears only the low nibble, so if pauseAudioMixing has set 0xf0 the thread keeps waiting
     * until resumeAudioMixing clears that too.
     */
    private void resume(){
        isPaused &= 0x0f0;
        synchronized (resumeNotifier) {
            resumeNotifier.notifyAll();
        }
    }

    private void rewind() {
        try {
            // Seeks back to the start, then flushes so the codec drops input and output still
            // queued from the finished pass; if either call throws, the end flags stay as they
            // were.
            audioExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioDecoder.flush();

            eoInputStream = false;
            eoOutputStream = false;
        } catch (Exception e) {
        }
    }

    /**
     * isReleased is cleared before start, so the control methods work as soon as this returns.
     */
    private synchronized void startDecodeInThread() {
        decodeThread = new Thread("AudioDecodeThread") {
            @Override
            public void run() {
                super.run();
                while (!isInterrupted()) {
                    synchronized (resumeNotifier) {
                        // Only bits within 0xff count: 0xf0 after pauseAudioMixing blocks here
                        // until resumeAudioMixing masks it back to 0.
                        while ((isPaused&0xff) != 0) {
                            try {
                                resumeNotifier.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                isPaused = 0;
                                interrupt();
                            }
                        }
                    }

                    if (isInterrupted()) {
                        break;
                    }

                    // Core decoding logic.
                    decodeFrame();
                }

                // Reached when the loop ends through interruption, so the teardown happens on this
                // thread.
                releaseInternal();
            }
        };

        isReleased = false;
        decodeThread.start();
    }

    @Override
    public int adjustAudioMixingVolume(int volume) {
        if (isReleased) {
            return -1;
        }

        // Out-of-range values are clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
        // The new value applies from the next decoded frame.
        adjustVolume = volume;
        if (adjustVolume < 0) {
            adjustVolume = 0;
        } else if (adjustVolume > 100) {
            adjustVolume = 100;
        }

        return 0;
    }

    @Override
    public long getAudioMixingCurrentPosition() {
        if (isReleased) {
            return -1;
        }

        // Millisecond time of the sample most recently queued to the codec, not of audio already
        // played.
        return currentTimeMs;
    }

    @Override
    public long getAudioMixingTotalLength() {
        if (isReleased) {
            return -1;
        }
        // Taken from the track's KEY_DURATION, in milliseconds.
        return totalLengthMs;
    }

    @Override
    public int getAudioMixingVolume() {
        if (isReleased) {
            return -1;
        }
        return adjustVolume;
    }


    @Override
    public int pauseAudioMixing() {
        if (isReleased) {
            return -1;
        }
        // Sets only the high nibble; the decode thread sees it before its next decodeFrame call.
        isPaused |= 0xf0;
        return 0;
    }

    @Override
    public int resumeAudioMixing() {
        if (isReleased) {
            return -1;
        }
        // Clears the high nibble and wakes the thread, which stays paused if the low nibble set by
        // pause() is still on.
        isPaused &= 0xf;
        synchronized (resumeNotifier) {
            resumeNotifier.notifyAll();
        }

        return 0;
    }

    @Override
    public int setAudioMixingPosition(int startTimeMs) {
        if (isReleased) {
            return -1;
        }

        // Clamped to the track length: with totalLengthMs 30000, a request of 45000 becomes 30000
        // and -200 becomes 0. The decode thread performs the seek itself.
        targetTimeMs = startTimeMs;
        if (targetTimeMs < 0) {
            targetTimeMs = 0;
        }

        if (targetTimeMs > totalLengthMs) {
            targetTimeMs = totalLengthMs;
        }

        return 0;
    }

    @Override
    public int startAudioMixing(String filePath, boolean replace, int loopCount) {
        // A second start is rejected while a decode thread is still running. The thread of a
        // stopped task is waited for, so that its teardown cannot free this task's codec.
        if (decodeThread != null && !isReleased) {
            return -1;
        }
        // If the earlier task finished by itself or was stopped, its thread may still be running
        // its teardown.
        Thread oldThread = decodeThread;
        if (oldThread != null) {
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                return -1;
            }
        }

        this.targetFilePath = filePath;
        this.targetReplace = replace;
        this.targetLoopTimes = loopCount;

        try {
            boolean isAssetResource = targetFilePath.startsWith(ASSETS_PREFIX);

            // Prepare the extractor.
            audioExtractor = new MediaExtractor();

            if (isAssetResource) {
                if(context == null) {
                    return -1;
                }

                // For example, "/assets/music/bg.mp3" opens the asset "music/bg.mp3", read through
                // the descriptor's offset and length.
                String assetsPath = targetFilePath.substring(ASSETS_PREFIX.length());
                AssetFileDescriptor fd = context.getAssets().openFd(assetsPath);
                audioExtractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                audioExtractor.setDataSource(targetFilePath);
            }

            int trackCount = audioExtractor.getTrackCount();
            // Unselect all tracks first.
            for (int index = 0; index < trackCount; index++) {
                audioExtractor.unselectTrack(index);
            }

            // Select the first audio track and create its decoder.
            for (int index = 0; index < trackCount; index++) {
                audioFormat = audioExtractor.getTrackFormat(index);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);
                // The first track with an audio MIME type wins; any later audio tracks are
                // ignored.
                if (mime.contains("audio/")) {
                    audioExtractor.selectTrack(index);
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(audioFormat, null, null, 0);
                    break;
                }
            }

            if (audioDecoder != null) {
                audioDecoder.start();
            }

            // Init base parameters.
            channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Duration is in microseconds, so 30000000 becomes 30000 ms.
            totalLengthMs = audioFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

            // Init the native cache for the mixing data.
            if(jniBridge.initAudioMixingCache(this, channels, sampleRate, replace) != 0) {
                // 1003 means the native cache refused to initialise, and no decode thread is
                // started; the codec and extractor are released.
                releaseInternal();
                return 1003;
            }

            // Return codes: 0 once the thread is started; -1 for a busy decoder, a missing context
            // or any exception; 1003 when the native cache refuses.
            startDecodeInThread();
        } catch (Exception e) {
            e.printStackTrace();
            return  -1;
        }
        return 0;
    }

    @Override
    public int stopAudioMixing() {
        // After a task ends by itself, decodeThread is null while isReleased is still false, so
        // this call returns 0 and marks the decoder released.
        if (decodeThread == null && isReleased) {
            // 不存在或已经停止
            return -1;
        }

        // Set before the interrupt so control calls return -1 at once, while the teardown itself
        // runs later on the decode thread.
        isReleased = true;
        if (decodeThread != null) {
            decodeThread.interrupt();
        }

        return 0;
    }
}
