// Stand-in for the Zego LiveRoom SDK (not served): the external audio device. While it is enabled
// the engine leaves playback to the app, which pulls the room's mixed audio frame by frame.
package com.zego.zegoavkit2.audiodevice;

import com.zego.zegoavkit2.entities.ZegoAudioFrame;
import com.zego.zegoliveroom.ZegoLiveRoom;

public final class ZegoExternalAudioDevice {
    static volatile boolean enabled;

    public static void enableExternalAudioDevice(boolean enable) {
        enabled = enable;
    }

    /**
     * Fills the frame with the audio the engine plays, at the pace of a sound card (the call takes
     * as long as the frame lasts). The streams here carry no audio, so the mix is silence.
     * Returns false when no engine is in a room or the wait is interrupted.
     */
    public static boolean onPlaybackAudioFrame(ZegoAudioFrame frame) {
        long nanos = frame.sampleRate <= 0 || frame.bytesPerSample <= 0 ? 10_000_000L
                : frame.bufLen / frame.bytesPerSample * 1_000_000_000L / frame.sampleRate;
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (!enabled || !ZegoLiveRoom.isInRoom() || frame.buffer == null) {
            return false;
        }
        frame.buffer.clear();
        frame.buffer.put(new byte[Math.min(frame.bufLen, frame.buffer.capacity())]);
        frame.buffer.rewind();
        return true;
    }
}
