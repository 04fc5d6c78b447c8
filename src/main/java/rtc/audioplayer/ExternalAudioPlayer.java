/*
 * Plays audio pulled from an external audio device through an Android AudioTrack. A playback
 * thread asks ZegoExternalAudioDevice.onPlaybackAudioFrame to fill a fresh direct buffer of
 * bufferBytes bytes on each pass, then writes that PCM into a streaming 16-bit track. start()
 * tears down any earlier session, builds and plays the track, then launches the thread. stop()
 * signals the thread, waits for it and releases the track. The thread reads the owner's audioTrack
 * and format fields directly, so the track must exist before the thread starts.
 */
package rtc.audioplayer;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.ThreadUtils;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoavkit2.entities.ZegoAudioFrame;

import java.nio.ByteBuffer;

/**
 * Pulls PCM from the external audio device and plays it through an AudioTrack on a dedicated
 * thread. start() and stop() own the lifecycle of both the thread and the track.
 */
public class ExternalAudioPlayer {

    private static final String TAG = "LMExternalAudioPlayer";

    /**
     * The playback thread reads these format fields on every loop pass to describe the frame it
     * requests; they are not copied when the thread starts.
     */
    public int sampleRate;             // 采样率
    public int sampleFormat;           // 采样类型
    public int channels;               // 通道数  1:mono  2:stereo
    /**
     * Bytes requested per frame, and also the size of each AudioTrack write.
     */
    public int bufferBytes;            // 缓冲区大小

    public AudioTrack audioTrack;

    public AudioTrackThread playbackThread;

    /**
     * initAudioTrack sets this only when it creates a track. It is used as the track's buffer size
     * and handed to the thread as audioBufferSize.
     */
    public int minBufferSize;

    /**
     * Loops until keepAlive turns false, either through requestStop or after a negative write
     * result.
     */
    public class AudioTrackThread extends Thread{
        public volatile boolean keepAlive = true;
        /**
         * Only gates the loop: while it is not positive, each pass logs and checks again without
         * fetching audio. It does not size the frames.
         */
        public volatile int audioBufferSize;

        public AudioTrackThread(String name){
            super(name);
        }

        /**
         * From Lollipop, writes from the ByteBuffer in blocking mode. Older versions write from
         * the buffer's backing array at its arrayOffset. Returns the number of bytes written or a
         * negative AudioTrack error code.
         */
        public final int writeAudio(AudioTrack ao, ByteBuffer data, int size){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ao.write(data, size, AudioTrack.WRITE_BLOCKING);
            }
            return ao.write(data.array(), data.arrayOffset(), size);
        }

        @Override
        public void run() {

            Log.e(TAG, "AudioTrackThread  run start" + "  keepAlive: " + keepAlive);

            while (keepAlive){
                if (audioBufferSize <= 0) {
                    Log.e(TAG, "audioBufferSize invalid! ");
                    continue;
                }

                // 获取输出数据
                ZegoAudioFrame outFrame = new ZegoAudioFrame();
                // A new frame and direct buffer are allocated on every pass. Example: stereo with
                // bufferBytes 1920 gives bytesPerSample 4 and samples 480, which is 10 ms at 48000
                // Hz.
                outFrame.sampleRate = sampleRate;
                // The frame type is chosen only by whether sampleFormat is zero.
                outFrame.frameType = sampleFormat == 0 ? 4097 : 4099;
                outFrame.channels = channels;
                outFrame.buffer = ByteBuffer.allocateDirect(bufferBytes);
                outFrame.bufLen = bufferBytes;
                // Assumes 16-bit samples, matching the track's ENCODING_PCM_16BIT, so the value is
                // bytes per multi-channel frame.
                outFrame.bytesPerSample = channels * 2;
                outFrame.samples = outFrame.bufLen / outFrame.bytesPerSample;

                boolean success = ZegoExternalAudioDevice.onPlaybackAudioFrame(outFrame);

                // The test uses bufLen as it stands after the call. A failed or empty fetch is
                // only logged, and the loop asks again.
                if (success && outFrame.bufLen > 0) {
                    int count = writeAudio(audioTrack, outFrame.buffer, outFrame.bufLen);
                    // A short but non-negative write is logged and playback continues. A negative
                    // count ends the loop, and the track is then stopped.
                    if (count != outFrame.bufLen) {
                        Logging.e(TAG, "AudioTrack.write played invalid number of bytes: " + count);
                        if (count < 0) {
                            keepAlive = false;
                        }
                    }
                } else {
                    Log.e(TAG, "onPlaybackAudioFrame error" + "   outFrame.bufLen: " + outFrame.bufLen);
                }
            }

            // The track is stopped here on the playback thread; releasing it is left to stop().
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    Logging.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
                }
            }
        }

        /**
         * Only clears the flag, which the loop checks at the top of its next pass; stop() also
         * interrupts the thread.
         */
        public void requestStop(){
            Logging.d(TAG, "stopThread");
            keepAlive = false;
        }

        /**
         * start() calls this before the thread runs, passing the track's minimum buffer size.
         */
        public void setMinBufferSize(int bufferSize) {
            Log.e(TAG, "setMinBufferSize" + "  audioPlayerBufferSize: " + bufferSize);
            audioBufferSize = bufferSize;
        }
    }

    /**
     * A bufferBytes of 0 selects a 10 ms default. sampleFormat is kept only to choose the frame
     * type later.
     */
    public ExternalAudioPlayer(int sampleRate, int sampleFormat, int channels, int bufferBytes) {
        this.sampleRate = sampleRate;
        this.sampleFormat = sampleFormat;
        this.channels = channels;

        // Example: 48000 Hz stereo with bufferBytes 0 gives 48000 * 2 * 2 * 10 / 1000 = 1920.
        if (bufferBytes == 0) {
            // Defaults to 10 ms of 16-bit data
            this.bufferBytes = (this.sampleRate * this.channels * 2 * 10 / 1000);
        } else {
            this.bufferBytes = bufferBytes;
        }
    }

    /**
     * Synchronized with releaseAudioTrack. Creates a track only when none exists, sized to the
     * minimum buffer for the rate and channel layout. Any channels value other than 1 maps to
     * stereo. play() runs whether the track is new or reused.
     */
    public final synchronized void initAudioTrack() {
        if (audioTrack == null) {
            int channelConfig = (this.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack = createAudioTrack(this.sampleRate, channelConfig, minBufferSize);
            } else {
                audioTrack = createLegacyAudioTrack(this.sampleRate, channelConfig, minBufferSize);
            }
        }
        audioTrack.play();
    }

    public void start(){
        // Tearing down first keeps at most one playback thread and track alive. Because stop
        // releases the track, a restart builds a fresh one.
        stop();
        // The track must be playing before the thread starts, because the loop writes to
        // audioTrack from its first pass.
        initAudioTrack();
        playbackThread = new AudioTrackThread("AudioTrackJavaThread");
        playbackThread.setMinBufferSize(minBufferSize);
        playbackThread.start();
    }

    public void stop(){
        if (playbackThread == null) {
            return;
        }
        playbackThread.requestStop();
        // The interrupt goes out alongside the cleared flag. joinUninterruptibly then waits up to
        // 2000 ms, and a false result is only logged as a timeout.
        playbackThread.interrupt();
        if (!ThreadUtils.joinUninterruptibly(playbackThread, 2000)) {
            Logging.e(TAG, "Join of AudioTrackThread timed out.");
        }
        Logging.d(TAG, "AudioTrackThread has now been stopped.");
        // Clearing the reference makes a second stop() return at once. Releasing after the join
        // lets the thread's own audioTrack.stop() normally run first.
        playbackThread = null;
        releaseAudioTrack();
    }

    /**
     * The null check and the reset to null make repeated calls do nothing.
     */
    public final synchronized void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Supplies the usage for the AudioAttributes built in createAudioTrack.
     */
    public static int getAudioUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return AudioAttributes.USAGE_MEDIA;
        } else {
            // Not used on SDKs lower than L.
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static AudioTrack createAudioTrack(int sampleRate, int channelConfig, int bufferSizeInBytes) {
        // Builds a streaming track with a newly generated audio session and a buffer of
        // bufferSizeInBytes, which initAudioTrack sets to the minimum size.
        return new AudioTrack(new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate)
                        .setChannelMask(channelConfig).build(),
                bufferSizeInBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    public static AudioTrack createLegacyAudioTrack(int sampleRate, int channelConfig, int bufferSizeInBytes) {
        // Pre-Lollipop equivalent, using the music stream type instead of attributes.
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes, AudioTrack.MODE_STREAM);
    }

    /**
     * These static accessors read the public fields directly and need a non-null player.
     */
    public static int getSampleRate(ExternalAudioPlayer player) {
        return player.sampleRate;
    }

    public static int getSampleFormat(ExternalAudioPlayer player) {
        return player.sampleFormat;
    }

    public static int getChannels(ExternalAudioPlayer player) {
        return player.channels;
    }

    public static int getBufferBytes(ExternalAudioPlayer player) {
        return player.bufferBytes;
    }

    public static AudioTrack getAudioTrack(ExternalAudioPlayer player) {
        return player.audioTrack;
    }

}
