/*
 * Passes frames that are already GPU textures, given as a texture id and transform matrix, on to a
 * BaseLiveEngine. It also reports a width and height through the reader interface it implements.
 */
package app.camera;

import android.view.Surface;

import app.live.engine.BaseLiveEngine;
import camera.reader.BaseReader;
import camera.reader.ImageSource;
import app.rtc.util.RtcEngineLogger;

public class TextureTransporter extends BaseReader implements ImageSource {

    public BaseLiveEngine frameSink;
    /**
     * Volatile so a size set by setResolution on one thread is seen by getWidth and getHeight on
     * another.
     */
    public volatile int width, height;

    public TextureTransporter(BaseLiveEngine sink, int width, int height) {
        super(5);
        log("TextureTransporter()  width: " + width + ", height: " + height);
        this.frameSink = sink;
        this.width = width;
        this.height = height;
    }

    @Override
    public Surface getSurface() {
        // No Surface is offered; frames are handed over through pushFrame instead.
        return null;
    }

    /**
     * Drops the frame when there is no sink or isActive() is false. The width and height passed on
     * are the frame's own, not the stored fields.
     */
    public void pushFrame(int width, int height, int textureId, float[] matrix, long timestamp) {
        if (frameSink != null && isActive()) {
            frameSink.onVideoProcessed(width, height, textureId, matrix, timestamp);
        }
    }

    @Override
    public void setResolution(int width, int height) {
        log("setResolution  width: " + width + ", height: " + height);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public final void log(final String msg) {
        RtcEngineLogger.log("TextureTransporter", msg);
    }

}
