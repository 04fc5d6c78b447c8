/*
 * Drives VideoRenderer's render thread under Robolectric. The renderer's handler only runs when
 * idle() drains its looper, so every batch of setter calls is followed by idle() before anything
 * is checked. The delegate and TextureSink record what the renderer hands outward: preview
 * textures, output resolutions and pushed frames. The local tests go through the camera path,
 * while the remote test feeds EncodedVideoFrame objects straight into onFrame and inspects
 * frameDataMap. release runs after every test, so each test has to assign renderer.
 */
package live.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.camera.TextureTransporter;
import camera.reader.EncodedVideoFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The render thread's state and arithmetic; EGL and GLES calls are no-ops under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {
    /**
     * Holds the textures the renderer asks the delegate to attach; the first one is reused to
     * simulate a camera frame arriving.
     */
    final List<SurfaceTexture> previewTextures = new ArrayList<>();
    /** Each updateOutputResolution as {initWidth, initHeight, outputWidth, outputHeight}. */
    final List<int[]> outputs = new ArrayList<>();
    final VideoRenderer.RenderDelegate delegate = new VideoRenderer.RenderDelegate() {
        @Override
        public boolean setPreviewTexture(SurfaceTexture surfaceTexture) {
            previewTextures.add(surfaceTexture);
            // Returning true tells the renderer the preview texture was attached.
            return true;
        }

        @Override
        public void updateOutputResolution(int initWidth, int initHeight, int outputWidth, int outputHeight) {
            outputs.add(new int[]{initWidth, initHeight, outputWidth, outputHeight});
        }

        @Override
        public void onFirstCaptureFrameDisplay(int width, int height) {
        }
    };
    VideoRenderer renderer;

    /** The texture path's end: records the sizes it is given and the frames handed to it. */
    static class TextureSink extends TextureTransporter {
        final List<int[]> resolutions = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();

        TextureSink() {
            // Passes null and 1280x720 to TextureTransporter; the sizes the test checks are the
            // ones recorded later through setResolution.
            super(null, 1280, 720);
        }

        @Override
        public void setResolution(int width, int height) {
            // Calls through before recording, so the parent class still receives each size.
            super.setResolution(width, height);
            resolutions.add(new int[]{width, height});
        }

        @Override
        public void pushFrame(int width, int height, int textureId, float[] matrix, long timestamp) {
            // Does not call super, so frames stop here; only width, height and texture id are
            // kept.
            frames.add(new int[]{width, height, textureId});
        }
    }

    void idle() {
        // Under Robolectric's paused looper, posted messages stay queued until this call runs
        // them.
        shadowOf(renderer.mRenderHandler.getLooper()).idle();
    }

    @After
    public void release() {
        renderer.release();
    }

    @Test
    public void localCameraFrameIsHandedOutTurnedToTheSensorAndResized() {
        renderer = new VideoRenderer("local", delegate);
        TextureSink sink = new TextureSink();
        renderer.startWorking();
        renderer.setCameraOrientation(90);
        renderer.setOutputResolution(1280, 720);
        renderer.updateCaptureResolution(1280, 720);
        renderer.initDisplayWindowSurface(new Surface(new SurfaceTexture(9)));
        renderer.prepareDisplayWindow(true);
        renderer.setOutputSurface(sink);
        idle();
        // Once the queued setup has run, exactly one preview texture has been requested.
        assertEquals(1, previewTextures.size());

        // Stands in for the camera signalling a new frame on the preview texture.
        renderer.onFrameAvailable(previewTextures.get(0));
        idle();
        // A sensor at 90 on a display at 0 turns the 1280x720 output upright.
        assertArrayEquals(new int[]{720, 1280}, sink.resolutions.get(0));
        assertArrayEquals(new int[]{720, 1280, 720, 1280}, outputs.get(0));
        assertEquals(1, sink.frames.size());
        assertEquals(720, sink.frames.get(0)[0]);
        assertEquals(1280, sink.frames.get(0)[1]);
        // A nonzero texture id shows the frame was pushed with an actual texture.
        assertNotEquals(0, sink.frames.get(0)[2]);

        // A landscape request is turned to the portrait output.
        renderer.changeOutputResolution(1920, 1080, false);
        idle();
        // Because the output is portrait, 1920x1080 is recorded as 1080x1920, the second size the
        // sink receives.
        assertArrayEquals(new int[]{1080, 1920}, sink.resolutions.get(1));
        assertArrayEquals(new int[]{1080, 1920, 1080, 1920}, outputs.get(1));
        // Equal to the current output or its swap: nothing changes.
        renderer.changeOutputResolution(1920, 1080, false);
        idle();
        // Still two entries: the repeated request sends no new size.
        assertEquals(2, sink.resolutions.size());
    }

    @Test
    public void rotationAddsSensorDisplayLocalAndOutputRotations() {
        // startWorking is never called here, yet the setters still take effect once idle() runs
        // the handler.
        renderer = new VideoRenderer("local", delegate);
        VideoRenderer.RenderThread thread = renderer.renderThread;
        renderer.setCameraOrientation(270);
        renderer.setDisplaySurfaceRotate(90);
        idle();
        // Camera 270 plus display 90 is 360, which wraps to 0.
        assertEquals(0, thread.computeOrientation());
        renderer.setLocalVideoRotate(90);
        renderer.setFrontCamera(true);
        idle();
        // The plain sum 270 + 90 + 90 would wrap to 90; with the front-camera flag set, the
        // expected result is 270.
        assertEquals(270, thread.computeOrientation());
        assertEquals(270, thread.computeOutputRotation());
        renderer.setAutoRotate(false);
        renderer.setOutputRotate(90);
        idle();
        assertEquals(180, thread.computeOutputRotation());
    }

    @Test
    public void remoteFrameReachesItsRendererUntilTheStreamEnds() {
        renderer = new VideoRenderer("peer", delegate);
        EncodedVideoFrame frame = new EncodedVideoFrame();
        // The buffer holds 12 bytes for a 4x2 frame, but the stored copy has capacity 4 * 2 * 4 =
        // 32. Its size therefore follows width and height at four bytes per pixel, not the input
        // buffer's length.
        frame.setBuffer(ByteBuffer.wrap(new byte[12]));
        frame.setWidth(4);
        frame.setHeight(2);
        frame.setUid("PEER");
        frame.setTimestamp(7);

        renderer.onFrame(frame);
        VideoRenderer.FrameData data = renderer.frameDataMap.get("PEER");
        assertArrayEquals(new long[]{4, 2, 7, 4 * 2 * 4}, new long[]{data.width, data.height, data.timestamp, data.data.capacity()});

        frame.setUid("other");
        renderer.onFrame(frame);
        // A frame for uid "other" creates no entry, even though the same frame object gave "PEER"
        // one.
        assertFalse(renderer.frameDataMap.containsKey("other"));

        assertTrue(data.active);
        // END_FRAME is a shared static; setting its user id selects which stream ends, and that
        // entry's active flag turns false.
        EncodedVideoFrame.END_FRAME.setUserId("PEER");
        renderer.onFrame(EncodedVideoFrame.END_FRAME);
        assertFalse(data.active);
    }
}
