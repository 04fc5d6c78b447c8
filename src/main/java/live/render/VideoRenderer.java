/*
 * Renders camera preview or incoming remote video frames with OpenGL ES on one dedicated thread
 * that owns the EGL context. Public setters on VideoRenderer post numbered messages through
 * RenderHandler, which calls the matching RenderThread method on that thread, so nearly all GL
 * work and render state stay on one thread. In local mode, camera images reach an external OES
 * texture through a SurfaceTexture and are drawn into a capture-sized preview framebuffer. That
 * framebuffer is then drawn to the display window and, after frame-rate dropping, into an output
 * framebuffer that feeds an output EGL surface or a TextureTransporter. In remote mode, onFrame
 * stores matching EncodedVideoFrame pixels as RGBA in FrameData under frameLock, and the render
 * thread uploads them to 2D textures and draws them. A display surface must be attached with
 * initDisplayWindowSurface before prepareDisplayWindow does GL setup, and startWorking must be
 * called before doFrame draws anything.
 */
package live.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.cm.cmlivesdk.base.Frame;
import com.ksy.recordlib.service.glrecoder.CameraEncoder2;
import com.ksy.recordlib.service.glrecoder.gles.Drawable2d;
import com.ksy.recordlib.service.glrecoder.gles.Texture2dProgram;

import app.camera.TextureTransporter;
import app.rtc.util.DeviceUtils;
import app.rtc.util.RtcEngineLogger;
import app.rtc.util.StringUtils;

import camera.reader.EncodedVideoFrame;
import camera.reader.ImageSource;
import camera.reader.NanoClock;

import live.callback.SnapshotCallback;

import gles.egl.EglCore;
import gles.egl.EglSurface;
import gles.egl.EglWindowSurface;
import gles.egl.GlDrawer;
import gles.egl.GlUtil;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener, Frame.FrameListener {
    /**
     * Set to null by release; most setters check it together with mRenderHandler, so calls made
     * after release do nothing.
     */
    public RenderThread renderThread;
    /**
     * Bound to the render thread's Looper and read once in the constructor. If the thread was not
     * ready within the wait limit, this can stay null, and every setter that checks it then has no
     * effect.
     */
    public RenderHandler mRenderHandler;
    /**
     * True once the delegate accepts the camera SurfaceTexture. While true,
     * prepareInputSurfaceTexture creates no new texture. destroyDisplayWindowSurface clears it
     * when the display surface goes away, so the next prepare builds a fresh one.
     */
    public volatile boolean mHasSetPreview = false;
    /**
     * Cleared by startWorking and set by the first onFrameAvailable afterwards, so the delegate
     * hears about the first frame once per working session.
     */
    public volatile boolean mFirstFrameDisplayed = false;
    /**
     * onFrame accepts only frames whose render id equals this value, ignoring case. Frames from
     * any other stream are dropped.
     */
    public volatile String mRenderId;
    /**
     * release clears this inside synchronized(this), and applyPreviewTexture reads it under the
     * same lock. Other readers copy it to a local first, so a concurrent release cannot null it
     * between the check and the call.
     */
    public RenderDelegate mDelegate;
    /**
     * Held by onFrame while it writes a FrameData buffer and by uploadFrameTextures while it reads
     * the buffers. Because of this, glTexImage2D never sees a half-written frame.
     */
    public final Object frameLock = new Object();
    /**
     * Gates only the draw request in onFrame. RenderThread keeps its own flag,
     * videoOutputEnabledFlag, which gates drawOutputSurface.
     */
    public AtomicBoolean mEnableVideoOutput = new AtomicBoolean(true);
    /**
     * Keyed by the render id carried on each frame. onFrame adds entries only for ids that match
     * mRenderId. uploadFrameTextures removes an entry once its active flag is false.
     */
    public ConcurrentHashMap<String, FrameData> frameDataMap = new ConcurrentHashMap();
    /**
     * Used only to write a log line every 300th camera frame.
     */
    public long onFrameCount = 0;

    /**
     * Starts the render thread and blocks the caller, polling every 5 ms for up to about 4.8 s
     * until the thread has a Looper, a handler and an EGL context. Only then does it fetch the
     * handler.
     */
    public VideoRenderer(String mRenderId, RenderDelegate mDelegate) {
        this.mRenderId = mRenderId;
        this.mDelegate = mDelegate;
        this.renderThread = new RenderThread(this);
        this.renderThread.start();
        this.renderThread.waitUntilReady();
        this.mRenderHandler = this.renderThread.getHandler();
        log("LMVideoRenderer  mRenderId : " + this.mRenderId + "delegate: " + this.mDelegate + ", mRenderHandler: " + this.mRenderHandler);
    }

    /**
     * The static accessors below give the nested RenderThread access to the renderer's fields and
     * methods. They are called from the render thread.
     */
    public static boolean getHasSetPreview(VideoRenderer renderer) {
        return renderer.mHasSetPreview;
    }

    /**
     * Returns the value it stored so the caller can use the assignment inline.
     * destroyDisplayWindowSurface uses it to clear the flag.
     */
    public static boolean updateHasSetPreview(VideoRenderer renderer, boolean hasSetPreview) {
        renderer.mHasSetPreview = hasSetPreview;
        return hasSetPreview;
    }

    public static Object getFrameLock(VideoRenderer renderer) {
        return renderer.frameLock;
    }

    public static ConcurrentHashMap<String, FrameData> getFrameDataMap(VideoRenderer renderer) {
        return renderer.frameDataMap;
    }

    /**
     * Called from prepareInputSurfaceTexture on the render thread after a new camera
     * SurfaceTexture is created.
     */
    public static void applyPreviewTextureOf(VideoRenderer renderer, SurfaceTexture surfaceTexture) {
        renderer.applyPreviewTexture(surfaceTexture);
    }

    public static void notifyOutputResolutionOf(VideoRenderer renderer, int initWidth, int initHeight, int outputWidth, int outputHeight) {
        renderer.notifyOutputResolution(initWidth, initHeight, outputWidth, outputHeight);
    }

    public static void log(String message) {
        RtcEngineLogger.log("LMVideoRenderer", message);
    }

    public static void logInfo(String message) {
        log(message);
    }

    /**
     * computeOutputRotation uses the stored value only while auto-rotate is off. Front cameras add
     * an extra 180 degrees to it.
     */
    public void setOutputRotate(int rotate) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendOutputRotate(rotate);
        }
    }

    /**
     * Sets both flags. The outer flag stops onFrame from requesting remote draws. The thread flag
     * is written straight to an AtomicBoolean rather than posted as a message, so the next
     * drawOutputSurface sees it even if messages are queued.
     */
    public void enableVideoOutput(boolean enable) {
        log("enableVideoOutput  enable: " + enable);
        this.mEnableVideoOutput.set(enable);
        if (this.renderThread != null) {
            this.renderThread.enableVideoOutput(enable);
        }
    }

    /**
     * Posts three messages in this order. The first stores the new size, which
     * preparePreviewFrameBuffer needs. The second rebuilds the preview framebuffer at that size.
     * The third drops the cached local drawable so drawLocalSurface recomputes its crop for the
     * new aspect ratio.
     */
    public void updateCaptureResolution(int width, int height) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendCaptureResolution(width, height);
            this.mRenderHandler.sendPreparePreviewBuffer();
            this.mRenderHandler.sendInvalidateLocalDrawable();
        }
    }

    /**
     * Without a render thread, the callback runs at once on the caller's thread with -1 and a null
     * bitmap. Otherwise the result comes later on the render thread: code -1 if the thread is not
     * working, or 200 with a bitmap during the next doFrame.
     */
    public void takeCameraSnapshot(int width, int height, SnapshotCallback callback) {
        if (this.mRenderHandler == null || this.renderThread == null) {
            if (callback != null) {
                callback.onCameraSnapshotComplete(-1,null);
            }
        } else {
            this.mRenderHandler.sendCameraSnapshot(width, height, callback);
        }
    }

    public final void sendOutputPaused(boolean paused) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendOutputPaused(paused);
        }
    }

    /**
     * Unlike the other senders, this one checks only the handler. After release both references
     * are null, so the call is still skipped.
     */
    public final void sendWorking(boolean working) {
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendWorking(working);
        }
    }

    public void setOutputPaused(boolean paused) {
        this.sendOutputPaused(paused);
    }

    /**
     * Writes the volatile flag straight from the caller's thread, with no message to the render
     * thread.
     */
    public void setHasSetPreview(boolean previewHasSet) {
        this.mHasSetPreview = previewHasSet;
        log("setHasSetPreview  mHasSetPreview: " + this.mHasSetPreview);
    }

    /**
     * Must follow initDisplayWindowSurface. The render-thread handler records the local/remote
     * mode either way, but it returns before any GL setup if no display surface exists yet.
     */
    public void prepareDisplayWindow(boolean isLocalDisplaySurface) {
        log("prepareDisplayWindowSurface");
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendPrepareDisplayWindow(isLocalDisplaySurface);
        }
    }

    /**
     * Passing null detaches output. On the render thread this frees the output EGL surface,
     * texture and framebuffer.
     */
    public void setOutputSurface(ImageSource surfaceProcessor) {
        log("setOutputSurface  surfaceProcessor: " + surfaceProcessor);
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendSurfaceProcessor(surfaceProcessor);
        }
    }

    public void initDisplayWindowSurface(Surface surface) {
        log("initDisplayWindowSurface  surface: " + surface);
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendDisplaySurface(surface);
        }
    }

    /**
     * resetDrawable has an effect only if the size really changed from a previous non-zero size.
     * Otherwise the cached local drawable is kept.
     */
    public void updateDisplaySurfaceSize(int width, int height, boolean resetDrawable) {
        log("sendUpdateDisplaySurfaceSize width: " + width + ", height: " + height);
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendPreviewSurfaceSize(width, height, resetDrawable);
        }
    }

    public void destroyDisplayWindowSurface() {
        log("destroyDisplayWindowSurface");
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendDestroyDisplaySurface();
        }

    }

    public String getRenderId() {
        return this.mRenderId;
    }

    /**
     * Written straight to the thread's AtomicInteger. shouldDropFrame reads it on the next output
     * frame. The default is 15.
     */
    public void setFrameRate(int fps) {
        if (this.renderThread != null) {
            this.renderThread.setTargetFps(fps);
        }
    }

    public void setRenderId(String renderId) {
        this.mRenderId = renderId;
    }

    public void setAutoRotate(boolean enable) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendAutoRotate(enable);
        }
    }

    /**
     * With adapterOnly true, only the adapter override changes and the requested initial
     * resolution stays as it was. See RenderThread.changeOutputResolution for how the override is
     * oriented.
     */
    public void changeOutputResolution(int width, int height, boolean adapterOnly) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendChangeOutputResolution(width, height, adapterOnly);
        }
    }

    /**
     * Stores a new initial size and clears any adapter override. The output framebuffer is not
     * rebuilt here; the new size applies the next time prepareOutputFrameBuffer runs.
     */
    public void setOutputResolution(int width, int height) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendOutputResolution(width, height);
        }
    }

    /**
     * A non-zero value is added to computeOrientation's result, plus 180 degrees when the camera
     * is front-facing. Zero adds nothing, whichever camera is in use.
     */
    public void setLocalVideoRotate(int rotate) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendLocalVideoRotate(rotate);
        }

    }

    public void setCameraMode(int mode) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendCameraMode(mode);
        }
    }

    public void setCameraOrientation(int orientation) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendCameraOrientation(orientation);
        }
    }

    public void setFrontCamera(boolean isFrontCamera) {
        log("sendCameraFacing  mRenderThread: " + this.renderThread + ", isFrontCamera: " + isFrontCamera);
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendFrontCamera(isFrontCamera);
        }
    }

    /**
     * initDisplayWindowSurface overwrites this value with the device rotation each time a display
     * surface is attached, so send it after that call.
     */
    public void setDisplaySurfaceRotate(int rotate) {
        log("sendDisplaySurfaceRotate  rotation: " + rotate);
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendWindowSurfaceRotate(rotate);
        }
    }

    public void setLocalPreviewMirror(boolean enable) {
        if (this.mRenderHandler != null && this.renderThread != null) {
            this.mRenderHandler.sendLocalPreviewMirror(enable);
        }
    }

    /**
     * Resetting mFirstFrameDisplayed first makes the delegate get onFirstCaptureFrameDisplay again
     * in the new session.
     */
    public void startWorking() {
        log("startWorking.");
        this.mFirstFrameDisplayed = false;
        this.sendWorking(true);
    }

    /**
     * The snapshot message with a null callback reaches requestSnapshot before working becomes
     * false. That clears any pending snapshot, so no capture runs during a later doFrame.
     */
    public void stopWorking() {
        log("stopWorking.");
        this.takeCameraSnapshot(0, 0, null);
        this.sendWorking(false);
    }

    /**
     * Stops work and detaches output first, so the output GL objects are freed on the render
     * thread. Shutdown comes last. Messages run in order, so shutdown is handled after those
     * earlier requests. It quits the Looper, and run() then frees the EGL context. Clearing the
     * references afterwards turns later calls into no-ops.
     */
    public void release() {
        log("release  start.");
        this.stopWorking();
        this.setOutputSurface((ImageSource) null);
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendShutdown();
            this.mRenderHandler = null;
            this.renderThread = null;
        }

        synchronized (this) {
            this.mDelegate = null;
        }

        log("release  end.");
    }

    /**
     * Runs on the render thread. The delegate's return value becomes mHasSetPreview, so a false
     * result lets the next prepareDisplayWindow try again with a new texture.
     */
    public final void applyPreviewTexture(SurfaceTexture surfaceTexture) {
        log("setPreviewTexture  surfaceTexture: " + surfaceTexture);
        synchronized (this) {
            if (this.mDelegate != null) {
                this.mHasSetPreview = this.mDelegate.setPreviewTexture(surfaceTexture);
            }

        }
    }

    /**
     * Reads the delegate once into a local, so a concurrent release cannot null it between the
     * check and the call.
     */
    public final void notifyOutputResolution(int initWidth, int initHeight, int outputWidth, int outputHeight) {
        RenderDelegate delegate = this.mDelegate;
        if (delegate != null) {
            delegate.updateOutputResolution(initWidth, initHeight, outputWidth, outputHeight);
        }

    }

    /**
     * Posts one doFrame per camera image, so local drawing runs at the camera's rate. The capture
     * size passed to the first-frame callback is read from plain RenderThread fields, not through
     * a message.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (this.onFrameCount % 300L == 0L) {
            log("onFrameAvailable  onFrameCount: " + this.onFrameCount);
        }

        ++this.onFrameCount;
        if (this.mRenderHandler != null) {
            this.mRenderHandler.sendDoFrame();
        }

        RenderDelegate delegate = this.mDelegate;
        RenderThread thread = this.renderThread;
        if (delegate != null && !this.mFirstFrameDisplayed && thread != null) {
            this.mFirstFrameDisplayed = true;
            delegate.onFirstCaptureFrameDisplay(thread.getCaptureWidth(), thread.getCaptureHeight());
        }

    }

    /**
     * Accepts only EncodedVideoFrame instances. The shared EMPTY_FRAME instance signals that the
     * stream named by its render id has ended. Any other matching frame creates or refreshes that
     * stream's FrameData and then requests a draw.
     */
    @Override
    public void onFrame(Frame frame) {
        if (frame == Frame.EMPTY) {
            return;
        }

        if (!(frame instanceof EncodedVideoFrame)) {
            return;
        }

        if (frame == EncodedVideoFrame.EMPTY_FRAME) {
            // The end signal is acted on only when it names this renderer's stream. The entry is
            // not removed here; it is marked inactive, and the render thread deletes it together
            // with its texture on the next upload pass.
            if (!StringUtils.isEmpty(EncodedVideoFrame.EMPTY_FRAME.getRenderId())) {
                if (EncodedVideoFrame.EMPTY_FRAME.getRenderId().equalsIgnoreCase(this.mRenderId)) {
                    synchronized (this.frameLock) {
                        if (this.frameDataMap.containsKey(EncodedVideoFrame.EMPTY_FRAME.getRenderId())) {
                            VideoRenderer.FrameData frameData = this.frameDataMap.get(EncodedVideoFrame.EMPTY_FRAME.getRenderId());
                            if (frameData != null) {
                                FrameData.setActive(frameData, false);
                            }
                        }

                        return;
                    }
                }

                return;
            }
            return;
        }

        if (!TextUtils.isEmpty(this.mRenderId)) {
            if (this.mRenderId.equalsIgnoreCase(((EncodedVideoFrame) frame).getRenderId())) {
                synchronized (this.frameLock) {
                    // A missing entry gets an RGBA buffer of width*height*4 bytes. For example,
                    // 640x360 gives 921,600 bytes. New entries start active.
                    if (this.frameDataMap.isEmpty() || !this.frameDataMap.containsKey(((EncodedVideoFrame) frame).getRenderId()) || this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()) == null) {
                        VideoRenderer.FrameData newFrameData = new FrameData();
                        newFrameData.width = ((EncodedVideoFrame) frame).getWidth();
                        newFrameData.height = ((EncodedVideoFrame) frame).getHeight();
                        newFrameData.rotation = ((EncodedVideoFrame) frame).getRotation();
                        newFrameData.timestamp = ((EncodedVideoFrame) frame).getTimestamp();
                        ((EncodedVideoFrame) frame).getRenderId();
                        newFrameData.data = ByteBuffer.allocateDirect(newFrameData.width * newFrameData.height * 4);
                        FrameData.setActive(newFrameData, true);
                        this.frameDataMap.put(((EncodedVideoFrame) frame).getRenderId(), newFrameData);
                    }

                    // When the frame size changes, a new buffer of the new size replaces the old
                    // one. uploadFrameTextures then re-uploads with the new dimensions, because it
                    // passes width and height on every glTexImage2D.
                    if (this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()).width != ((EncodedVideoFrame) frame).getWidth() || this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()).height != ((EncodedVideoFrame) frame).getHeight()) {
                        this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()).data = ByteBuffer.allocateDirect(((EncodedVideoFrame) frame).getWidth() * ((EncodedVideoFrame) frame).getHeight() * 4);
                        this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()).width = ((EncodedVideoFrame) frame).getWidth();
                        this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId()).height = ((EncodedVideoFrame) frame).getHeight();
                    }

                    VideoRenderer.FrameData frameData = this.frameDataMap.get(((EncodedVideoFrame) frame).getRenderId());
                    // uploadFrameTextures re-uploads only when this timestamp differs from the one
                    // it last saw. If data is null or empty, the timestamp still advances but the
                    // buffer keeps its previous bytes.
                    frameData.timestamp = ((EncodedVideoFrame) frame).getTimestamp();
                    // clear only resets position and limit; the old bytes remain. Position 0 is
                    // needed so the copy or conversion writes from the start.
                    frameData.data.clear();
                    if (((EncodedVideoFrame) frame).getData() != null && ((EncodedVideoFrame) frame).getData().length > 0) {
                        // Pixel format value 4 is copied byte for byte, exactly capacity bytes, so
                        // the source array must hold at least width*height*4 bytes. rewind returns
                        // the position to 0 for the GL upload.
                        if (((EncodedVideoFrame) frame).getPixelFormat() == 4) {
                            frameData.data.put(((EncodedVideoFrame) frame).getData(), 0, frameData.data.capacity());
                            frameData.data.rewind();
                        } else {
                            // Every other format is passed, with its per-plane strides and the U
                            // and V offsets, to CameraEncoder2.I4202rgba, which fills the RGBA
                            // buffer.
                            CameraEncoder2.I4202rgba(frameData.data, ((EncodedVideoFrame) frame).getWidth(), ((EncodedVideoFrame) frame).getHeight(), ((EncodedVideoFrame) frame).getData(), ((EncodedVideoFrame) frame).getStrideY(), ((EncodedVideoFrame) frame).getStrideU(), ((EncodedVideoFrame) frame).getStrideV(), ((EncodedVideoFrame) frame).getOffsetU(), ((EncodedVideoFrame) frame).getOffsetV());
                        }
                    }
                }

                // The draw request is posted after the lock is released, and only while video
                // output is enabled.
                if (this.mRenderHandler != null && this.mEnableVideoOutput.get()) {
                    this.mRenderHandler.sendDoFrame();
                }

            }
        }
    }

    /**
     * Carries the requested size and callback through Message.obj to the render thread. It stays
     * stored in mSnapshotParams until a doFrame serves it.
     */
    public static class SnapshotParams {
        public int width;
        public int height;
        public SnapshotCallback callback;

        public SnapshotParams(int width, int height, SnapshotCallback callback) {
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "CameraSnapshotParams{width=" + this.width + ", height=" + this.height + ", callback=" + this.callback + "}";
        }
    }

    /**
     * Created inside RenderThread.run, so it is bound to the render thread's Looper. It holds the
     * thread only through a weak reference. Each send method below posts one message code, and
     * handleMessage maps each code back to a RenderThread call.
     */
    public static class RenderHandler extends Handler {
        public WeakReference<RenderThread> renderThreadRef;

        public RenderHandler(RenderThread thread) {
            this.renderThreadRef = new WeakReference(thread);
        }

        public void sendDisplaySurface(Surface previewSurface) {
            this.sendMessage(this.obtainMessage(2, previewSurface));
        }

        public void sendChangeOutputResolution(int width, int height, boolean adapterOnly) {
            // Width and height travel in arg1 and arg2, and the flag is boxed in obj.
            this.sendMessage(this.obtainMessage(18, width, height, adapterOnly));
        }

        public void sendSurfaceProcessor(ImageSource surfaceProcessor) {
            this.sendMessage(this.obtainMessage(6, surfaceProcessor));
        }

        public void sendDoFrame() {
            // No coalescing happens, so a burst of frames queues one doFrame per frame.
            this.sendMessage(this.obtainMessage(5));
        }

        public void sendOutputResolution(int width, int height) {
            this.sendMessage(this.obtainMessage(12, width, height));
        }

        public void sendCaptureResolution(int width, int height) {
            this.sendMessage(this.obtainMessage(13, width, height));
        }

        public void sendPreparePreviewBuffer() {
            this.sendMessage(this.obtainMessage(14));
        }

        public void sendCameraMode(int mode) {
            this.sendMessage(this.obtainMessage(22, mode));
        }

        public void sendLocalVideoRotate(int rotate) {
            this.sendMessage(this.obtainMessage(23, rotate));
        }

        public void sendCameraOrientation(int orientation) {
            this.sendMessage(this.obtainMessage(21, orientation));
        }

        public void sendPreviewSurfaceSize(int width, int height, boolean resetDrawable) {
            // Same layout as the output-resolution message: size in arg1 and arg2, boxed flag in
            // obj.
            this.sendMessage(this.obtainMessage(10, width, height, resetDrawable));
        }

        public void sendWindowSurfaceRotate(int surfaceRotate) {
            this.sendMessage(this.obtainMessage(11, surfaceRotate));
        }

        public void sendDestroyDisplaySurface() {
            this.sendMessage(this.obtainMessage(4));
        }

        public void sendPrepareDisplayWindow(boolean isLocalDisplaySurface) {
            this.sendMessage(this.obtainMessage(3, isLocalDisplaySurface));
        }

        public void sendAutoRotate(boolean enable) {
            this.sendMessage(this.obtainMessage(17, enable));
        }

        public void sendShutdown() {
            // Sent last by release. The shutdown handler quits the Looper, so nothing posted after
            // it is processed.
            this.sendEmptyMessage(1);
        }

        public void sendWorking(boolean working) {
            this.sendMessage(this.obtainMessage(7, working));
        }

        public void sendCameraSnapshot(int width, int height, SnapshotCallback callback) {
            this.sendMessage(this.obtainMessage(20, new VideoRenderer.SnapshotParams(width, height, callback)));
        }

        public void sendLocalPreviewMirror(boolean enable) {
            this.sendMessage(this.obtainMessage(19, enable));
        }

        public void sendFrontCamera(boolean front) {
            this.sendMessage(this.obtainMessage(8, front));
        }

        public void sendOutputRotate(int rotation) {
            this.sendMessage(this.obtainMessage(16, rotation));
        }

        public void sendOutputPaused(boolean paused) {
            this.sendMessage(this.obtainMessage(9, paused));
        }

        public void sendInvalidateLocalDrawable() {
            this.sendMessage(this.obtainMessage(15));
        }

        /**
         * Runs on the render thread. If the weak reference has been cleared, it throws, which ends
         * the render thread. Codes not listed are ignored. Code 110 deletes every remote-stream
         * texture name.
         */
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            RenderThread renderThread = this.renderThreadRef.get();
            if (renderThread == null) {
                VideoRenderer.logInfo("LMRenderThread  WeakReference of RenderThread lost.");
                throw new RuntimeException("LMRenderThread  WeakReference of RenderThread lost.");
            }
            switch (what) {
                case 1:
                    RenderThread.requestShutdown(renderThread);
                    break;
                case 2:
                    renderThread.initDisplayWindowSurface((Surface) msg.obj);
                    break;
                case 3:
                    renderThread.prepareDisplayWindow((Boolean) msg.obj);
                    break;
                case 4:
                    renderThread.destroyDisplayWindowSurface();
                    break;
                case 5:
                    renderThread.doFrame();
                    break;
                case 6:
                    renderThread.setSurfaceProcessor((ImageSource) msg.obj);
                    break;
                case 7:
                    renderThread.setWorking((Boolean) msg.obj);
                    break;
                case 8:
                    renderThread.setFrontCamera((Boolean) msg.obj);
                    break;
                case 9:
                    renderThread.setOutputPaused((Boolean) msg.obj);
                    break;
                case 10:
                    renderThread.updatePreviewSurfaceSize(msg.arg1, msg.arg2, (Boolean) msg.obj);
                    break;
                case 11:
                    renderThread.setWindowSurfaceRotate((Integer) msg.obj);
                    break;
                case 12:
                    renderThread.setOutputResolution(msg.arg1, msg.arg2);
                    break;
                case 13:
                    renderThread.updateCaptureResolution(msg.arg1, msg.arg2);
                    break;
                case 14:
                    renderThread.preparePreviewFrameBuffer();
                    break;
                case 15:
                    renderThread.clearLocalDrawable();
                    break;
                case 16:
                    renderThread.setOutputRotate((Integer) msg.obj);
                    break;
                case 17:
                    renderThread.setAutoRotate((Boolean) msg.obj);
                    break;
                case 18:
                    renderThread.changeOutputResolution(msg.arg1, msg.arg2, (Boolean) msg.obj);
                    break;
                case 19:
                    renderThread.setLocalPreviewMirror((Boolean) msg.obj);
                    break;
                case 20:
                    renderThread.requestSnapshot((VideoRenderer.SnapshotParams) msg.obj);
                    break;
                case 21:
                    renderThread.setCameraOrientation((Integer) msg.obj);
                    break;
                case 22:
                    renderThread.setCameraMode((Integer) msg.obj);
                    break;
                case 23:
                    renderThread.setLocalVideoRotate((Integer) msg.obj);
                    break;
                case 110:
                    RenderThread.clearTextureIds(renderThread);
            }

        }
    }

    /**
     * Owns the EGL context and every GL object, and touches them only from its own Looper thread.
     * Other threads write only the atomic and volatile fields, plus those set through the direct
     * calls enableVideoOutput and setTargetFps. The Camera.PreviewCallback method is empty, so
     * camera images arrive only through the SurfaceTexture.
     */
    public static class RenderThread extends Thread implements Camera.PreviewCallback {
        /**
         * Maps a stream id to its GL texture name. textureTimestamps holds the frame timestamp
         * last uploaded into that texture, for change detection.
         */
        public HashMap<String, Integer> textureIds = new HashMap();
        public HashMap<String, Long> textureTimestamps = new HashMap();
        public RenderHandler handler;
        public EglCore eglCore;

        public VideoRenderer mRenderer;
        public boolean outputPaused;
        public boolean mIsLocalDisplaySurface;
        public EglWindowSurface displayWindowSurface;
        public EglWindowSurface mOutputWindowSurface;
        /**
         * Capture-sized offscreen target. The camera OES image is drawn here, and
         * previewTextureId, its color attachment, is the texture sampled for both display and
         * output. releasePreviewBuffers sets these three fields to -1; the output pair below is
         * reset to 0.
         */
        public int previewFramebuffer;
        public int previewTextureId;
        public int previewRenderbuffer;
        public int outputFramebuffer;
        public int outputTextureId;
        /**
         * Viewport size for drawing to the display window. It is set from the EGL surface and can
         * be changed by updatePreviewSurfaceSize.
         */
        public int mPreviewWindowSurfaceWidth;
        public int mPreviewWindowSurfaceHeight;
        /**
         * The local drawable is rebuilt only when this value and the new rotation differ in
         * parity, that is, when the view switches between portrait and landscape.
         */
        public int mLastLocalPreviewRotation;
        public int mCameraOrientation;
        public int mCameraMode;
        public int mWindowSurfaceRotation;
        /**
         * Output size as requested. mOutputVideoWidth and mOutputVideoHeight hold the size
         * actually in use, which is swapped for 90 or 270 degree rotation. A positive adapter size
         * overrides both.
         */
        public int mOutputVideoInitWidth;
        public int mOutputVideoInitHeight;
        public float mPreviewViewScale;
        public Drawable2d mLocalPreviewDrawable;
        public int mLocalVideoRotate;
        public boolean mAutoRotateEnable;
        public boolean mIsFrontCamera;
        public boolean mIsLocalPreviewMirror;
        public GlDrawer mLocalPreviewDrawer;
        /**
         * destroyDisplayWindowSurface holds this lock and calls notify on it at the end, waking
         * any thread that waits on it.
         */
        public final Object mSurfaceLock;
        public SurfaceTexture mInputSurfaceTexture;
        public GlDrawer mOESDrawer;
        public int mOESTextureID;
        public int mCaptureWidth;
        public int mCaptureHeight;
        public SnapshotParams mSnapshotParams;
        public ImageSource surfaceProcessor;
        /**
         * mTextureMatrix stays identity and is passed to TextureTransporter.pushFrame. mDrawMatrix
         * is rebuilt by setDrawMatrix before each draw that uses it.
         */
        public final float[] mTextureMatrix;
        public final float[] mFlipMatrix;
        public final float[] mDrawMatrix;
        public Drawable2d outputDrawable;
        public int mOutputVideoWidth;
        public int mOutputVideoHeight;
        public int mOutputVideoAdapterWidth;
        public int mOutputVideoAdapterHeight;
        /**
         * drawOutputSurface compares its parity with the current output rotation to detect
         * orientation changes. It starts at 0 and returns to 0 after the display is destroyed.
         */
        public int mLastOutputRotation;
        public int mOutputVideoRotate;
        /**
         * Polled by waitUntilReady on the constructing thread. It is set only after the handler
         * and EGL context exist.
         */
        public volatile boolean threadReady;
        public volatile boolean working;
        public AtomicInteger targetFps;
        public AtomicBoolean videoOutputEnabledFlag;
        /**
         * Starts at -1, so the first doFrame increments it to 0 and logs.
         */
        public long testCount;

        /**
         * Frame-dropping state for shouldDropFrame. fps is measured over windows of just over 3
         * seconds, and lastFrameCount and fpsTimeMark mark the start of the current window.
         */
        public int dropCount = 0;
        public int skipAdjust = 0;
        public int fps = 0;
        public int lastFrameCount = 0;
        public int skipCount = 0;
        public int frameCount = 0;
        public long fpsTimeMark = 0L;

        /**
         * Runs on the constructing thread, before run(), so only plain fields are set here and no
         * GL calls are made.
         */
        public RenderThread(VideoRenderer mRenderer) {
            super("LMRender" + mRenderer.getRenderId());
            this.videoOutputEnabledFlag = new AtomicBoolean(true);
            this.targetFps = new AtomicInteger(15);
            this.testCount = -1;
            this.lastSurfaceTimestamp = 0L;
            this.mLastLocalPreviewRotation = 0;
            this.mLocalVideoRotate = 0;
            this.mPreviewViewScale = 1.0F;
            this.mAutoRotateEnable = true;
            this.mIsLocalPreviewMirror = false;
            this.mSurfaceLock = new Object();
            this.mTextureMatrix = new float[16];
            this.mFlipMatrix = new float[16];
            this.mDrawMatrix = new float[16];
            this.mRenderer = mRenderer;
            Matrix.setIdentityM(this.mTextureMatrix, 0);
            Matrix.setIdentityM(this.mFlipMatrix, 0);
            Matrix.setIdentityM(this.mDrawMatrix, 0);
        }

        public static void requestShutdown(RenderThread renderThread) {
            renderThread.shutdown();
        }

        public static void clearTextureIds(RenderThread renderThread){
            renderThread.deleteTextureIds();
        }

        /**
         * Quits this thread's Looper. The loop ends only after this message returns, so
         * destroyDisplayWindowSurface below still runs with the EGL context alive. run() then
         * frees the output framebuffer and the context.
         */
        public final void shutdown() {
            VideoRenderer.logInfo("shutdown start.");

            try {
                Objects.requireNonNull(Looper.myLooper()).quit();
            } catch (Exception e) {
                e.printStackTrace();
                VideoRenderer.logInfo("shutdown  Objects.requireNonNull  error!!!   error: " + e.getMessage());
            }

            this.destroyDisplayWindowSurface();
            VideoRenderer.logInfo("shutdown end.");
        }

        /**
         * Called from doFrame with a non-null callback, because requestSnapshot never stores a
         * null one. It reads whatever framebuffer is bound, which after updateInputTexture draws
         * is the capture-sized preview framebuffer.
         */
        public final void captureSnapshot() {
            VideoRenderer.logInfo("takeCameraInputSnapshot  start.");
            int orientation = this.computeOrientation();
            boolean equals = this.mSnapshotParams.width == this.mCaptureWidth && this.mSnapshotParams.height == this.mCaptureHeight;
            int targetWidth = this.mSnapshotParams.width;
            int targetHeight = this.mSnapshotParams.height;
            float scale=1.0f;

            // The smaller of the two capture-to-request ratios fixes the largest centered region
            // that has the requested aspect ratio. Example: capture 1280x720, request 640x640.
            // ratioW is 2 and ratioH is 1.125, so scale is 1.125, the region is 720x720 at x 280,
            // y 0, and it is later scaled down to 640x640.
            float ratioW = (1.0f * this.mCaptureWidth) / this.mSnapshotParams.width;
            float ratioH = (1.0f * this.mCaptureHeight) / this.mSnapshotParams.height;
            if (!equals) {
                if (ratioW < ratioH) {
                    scale = ratioW;
                    targetWidth = this.mCaptureWidth;
                    targetHeight = (int) (this.mSnapshotParams.height * scale);
                } else if (ratioW == ratioH) {
                    scale = ratioW;
                    targetWidth = this.mCaptureWidth;
                    targetHeight = this.mCaptureHeight;
                }else {
                    scale = ratioH;
                    targetHeight = this.mCaptureHeight;
                    targetWidth = (int) (this.mSnapshotParams.width * scale);
                }
                VideoRenderer.logInfo("takeCameraInputSnapshot  ratio: " + scale + ", ratio_width: " + ratioW + ", ratio_height: " + ratioH);
            }

            // Centers the read region inside the capture. When the request equals the capture
            // size, x and y are 0 and scale stays 1.
            int x = this.mCaptureWidth / 2 - targetWidth / 2;
            int y = this.mCaptureHeight / 2 - targetHeight / 2;
            VideoRenderer.logInfo("takeCameraInputSnapshot  x: " + x + ", y: " + y + ", width: " + targetWidth + ", height: " + targetHeight + ", ratio: " + scale + ", " + ", orientation: " + orientation + ", mCaptureWidth: " + this.mCaptureWidth + ", mCaptureHeight: " + this.mCaptureHeight + ", " + this.mSnapshotParams.toString());
            ByteBuffer buffer = ByteBuffer.allocateDirect(targetWidth * targetHeight * 4);
            // GL_RGBA with unsigned bytes gives R,G,B,A byte order, which is the in-memory layout
            // of an ARGB_8888 bitmap, so the copy needs no channel swizzle.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(x, y, targetWidth, targetHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            GlUtil.checkGlError("glReadPixels");
            buffer.rewind();
            Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            // Scaling back to the requested size happens only when a crop was taken. Each
            // Bitmap.createBitmap or createScaledBitmap may return its input unchanged, so the old
            // bitmap is recycled only when a new one was made.
            if (scale != 1.0F) {
                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, this.mSnapshotParams.width, this.mSnapshotParams.height, true);
                if (bitmap != bitmap2) {
                    bitmap.recycle();
                }

                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // Rotates by the orientation plus 180 degrees. For example, orientation 270 gives
                // 90.
                matrix.setRotate((orientation + 180) % 360);
                Bitmap bitmap3 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, false);
                if (bitmap2 != bitmap3) {
                    bitmap2.recycle();
                }

                // Front-camera snapshots are also mirrored horizontally, matching the local
                // preview, which mirrors only back-camera images.
                if (this.mIsFrontCamera) {
                    android.graphics.Matrix matrix2 = new android.graphics.Matrix();
                    matrix2.setScale(-1.0F, 1.0F);
                    bitmap2 = Bitmap.createBitmap(bitmap3, 0, 0, bitmap3.getWidth(), bitmap3.getHeight(), matrix2, false);
                    if (bitmap3 != bitmap2) {
                        bitmap3.recycle();
                    }

                    bitmap3 = bitmap2;
                }

                // Runs on the render thread with code 200. The final bitmap is handed to the
                // callback and not recycled here.
                this.mSnapshotParams.callback.onCameraSnapshotComplete(200, bitmap3);
            } else {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.setRotate((orientation + 180) % 360);
                Bitmap bitmap3 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                if (bitmap != bitmap3) {
                    bitmap.recycle();
                }

                if (this.mIsFrontCamera) {
                    android.graphics.Matrix matrix2 = new android.graphics.Matrix();
                    matrix2.setScale(-1.0F, 1.0F);
                    bitmap = Bitmap.createBitmap(bitmap3, 0, 0, bitmap3.getWidth(), bitmap3.getHeight(), matrix2, false);
                    if (bitmap3 != bitmap) {
                        bitmap3.recycle();
                    }

                    bitmap3 = bitmap;
                }

                this.mSnapshotParams.callback.onCameraSnapshotComplete(200, bitmap3);
            }

            // Cleared so that one request yields exactly one snapshot.
            this.mSnapshotParams = null;
            VideoRenderer.logInfo("takeCameraInputSnapshot end.");
        }

        /**
         * Runs under frameLock so onFrame cannot rewrite a buffer mid-upload. A stream without a
         * texture gets a new one with linear filtering and edge clamping. An existing texture is
         * re-uploaded only when the stream's timestamp has changed.
         */
        public final void uploadFrameTextures() {
            synchronized (VideoRenderer.getFrameLock(this.mRenderer)) {
                if (VideoRenderer.getFrameDataMap(this.mRenderer).isEmpty()) {
                    return;
                }

                for (Map.Entry<String, FrameData> entry : VideoRenderer.getFrameDataMap(this.mRenderer).entrySet()) {
                    // A stream that has ended: drop its texture and stop for this pass
                    if (!FrameData.isActive(entry.getValue())) {
                        if (this.textureIds.containsKey(entry.getKey())) {
                            int id = this.textureIds.get(entry.getKey());
                            if (id > 0) {
                                GLES20.glDeleteTextures(1, new int[]{id}, 0);
                            }
                        }

                        this.textureIds.remove(entry.getKey());
                        // Removing from the ConcurrentHashMap while its entry set is being
                        // iterated does not throw, because its iterators are weakly consistent.
                        VideoRenderer.getFrameDataMap(this.mRenderer).remove(entry.getKey());
                        this.textureTimestamps.remove(entry.getKey());
                        return;
                    }

                    if (!this.textureIds.containsKey(entry.getKey())) {
                        int[] textures = new int[1];
                        GLES20.glGenTextures(1, textures, 0);
                        this.textureIds.put(entry.getKey(), textures[0]);
                        this.textureTimestamps.put(entry.getKey(), entry.getValue().timestamp);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, entry.getValue().width, entry.getValue().height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, entry.getValue().data);
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    } else if (entry.getValue() != null && this.textureTimestamps.get(entry.getKey()) != null && entry.getValue().timestamp != this.textureTimestamps.get(entry.getKey())) {
                        this.textureTimestamps.put(entry.getKey(), entry.getValue().timestamp);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds.get(entry.getKey()));
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, entry.getValue().width, entry.getValue().height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, entry.getValue().data);
                    }
                }
            }
        }


        /**
         * Runs on the constructing thread and polls every 5 ms. After 4800 ms it only logs and
         * returns, leaving the handler possibly null. An interrupt is printed and the wait
         * continues.
         */
        public void waitUntilReady() {
            long nowMs = System.currentTimeMillis();

            while (!this.threadReady) {
                if (System.currentTimeMillis() - nowMs > 4800L) {
                    VideoRenderer.logInfo("waitUntilReady  timeOut error!!!");
                    return;
                }

                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Clears the currently bound framebuffer. drawOutputSurface calls it after binding the
         * output framebuffer.
         */
        public final void clearFrame() {
            GLES20.glClear(17664);
        }

        public void setTargetFps(int targetFps) {
            this.targetFps.set(targetFps);
        }

        /**
         * Deletes only the GL names. frameDataMap and textureTimestamps are kept, so the next
         * uploadFrameTextures sees no id and creates and fills a fresh texture for each stream.
         */
        public final void deleteTextureIds() {
            Iterator<Map.Entry<String, Integer>> iterator = this.textureIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> next = iterator.next();
                if (next.getValue() > 0) {
                    GLES20.glDeleteTextures(1, new int[]{next.getValue()}, 0);
                }
            }
            this.textureIds.clear();
        }

        /**
         * GL objects are deleted while the context is still current; it is then detached before the
         * EGL surface is released. mHasSetPreview is cleared so the next prepare creates a fresh
         * camera texture. notify wakes any thread waiting on mSurfaceLock.
         */
        public void destroyDisplayWindowSurface() {
            VideoRenderer.logInfo("RenderThread  destroyDisplayWindowSurface.");
            Object surfaceLock = this.mSurfaceLock;
            synchronized (surfaceLock) {
                // Releasing the camera SurfaceTexture here stops onFrameAvailable from posting
                // more draws for it, and its timestamp baseline is reset.
                if (this.mInputSurfaceTexture != null) {
                    this.mInputSurfaceTexture.release();
                    this.mInputSurfaceTexture = null;
                    this.lastSurfaceTimestamp = 0L;
                }

                // These GL deletions rely on the display surface's context still being current
                // from earlier work on this thread.
                this.releasePreviewBuffers();

                try {
                    if (this.mLocalPreviewDrawer != null) {
                        this.mLocalPreviewDrawer.release(true);
                        this.mLocalPreviewDrawer = null;
                    }

                    if (this.mOESDrawer != null) {
                        this.mOESDrawer.release(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.destroyOutputFrameBuffer();
                if (this.displayWindowSurface != null) {
                    this.eglCore.makeNothingCurrent();
                    this.displayWindowSurface.release();
                    this.displayWindowSurface = null;
                    VideoRenderer.updateHasSetPreview(this.mRenderer, false);
                }

                // Clearing these makes the next output frame rebuild the output drawable and
                // re-check orientation from 0.
                this.outputDrawable = null;
                this.mLastOutputRotation = 0;
                this.mSurfaceLock.notify();
            }

            VideoRenderer.logInfo("RenderThread  destroyDisplayWindowSurface end.");
        }

        /**
         * Each id is deleted only if positive and then set to 0, so repeated calls are harmless.
         * drawOutputSurface treats outputTextureId 0 as a signal to rebuild.
         */
        public final void destroyOutputFrameBuffer() {
            VideoRenderer.logInfo("destroyOutputFrameBuffer  start.");
            int[] idBuffer = new int[1];
            if (this.outputFramebuffer > 0) {
                idBuffer[0] = this.outputFramebuffer;
                GLES20.glDeleteFramebuffers(1, idBuffer, 0);
                this.outputFramebuffer = 0;
            }

            if (this.outputTextureId > 0) {
                idBuffer[0] = this.outputTextureId;
                GLES20.glDeleteTextures(1, idBuffer, 0);
                this.outputTextureId = 0;
            }

            if (this.mOutputWindowSurface != null) {
                this.mOutputWindowSurface.release();
                this.mOutputWindowSurface = null;
            }

            GlUtil.logGlError("destroyOutputFrameBuffer");
            VideoRenderer.logInfo("destroyOutputFrameBuffer  end.");
        }

        /**
         * Draws only while a display surface exists and the thread is working. Order matters: the
         * camera image is first latched into the preview framebuffer. A pending snapshot is then
         * read from it before the default framebuffer is bound. The window is drawn and swapped
         * next. Only after that does local mode measure the rate and possibly feed output, so
         * output work never delays the display.
         */
        public void doFrame() {
            if (this.displayWindowSurface != null && this.mRenderer != null && this.isWorking()) {
                ++this.testCount;
                long start = System.currentTimeMillis();

                if (this.testCount % 1000L == 0L) {
                    log("doFrame  start.  testDrawCount: " + this.testCount);
                }

                // Must precede every GL call in this frame. drawOutputSurface may have left the
                // output EGL surface current at the end of the previous frame.
                this.displayWindowSurface.makeCurrent();
                this.updateInputTexture();
                if (this.mSnapshotParams != null) {
                    this.captureSnapshot();
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GlUtil.checkGlError("glBindFramebuffer002");
                GLES20.glViewport(0, 0, this.mPreviewWindowSurfaceWidth, this.mPreviewWindowSurfaceHeight);
                // Local mode draws the camera preview texture. Otherwise each remote stream
                // texture is drawn.
                if (this.mIsLocalDisplaySurface) {
                    this.drawLocalSurface();
                } else {
                    this.drawFrameTextures();
                }

                displayWindowSurface.swapBuffers();
                if (this.mIsLocalDisplaySurface) {
                    // Rate statistics count every displayed local frame, including frames that are
                    // then dropped from output.
                    updateFrameRateStats();
                    if (!shouldDropFrame()) {
                        drawOutputSurface();
                    }
                }

                if (this.testCount % 1000L == 0L) {
                    log("doFrame  end.  testDrawCount: " + this.testCount + ", usedTime: " + (System.currentTimeMillis() - start));
                }

            }
        }

        /**
         * Needs both the camera SurfaceTexture and the OES drawer. The viewport is set to the
         * capture size so the OES texture fills the preview framebuffer. A failing updateTexImage
         * is only logged, and drawing continues with whatever the texture holds.
         */
        public final void updateInputTexture() {
            if (this.mInputSurfaceTexture != null && this.mOESDrawer != null) {
                GLES20.glViewport(0, 0, this.mCaptureWidth, this.mCaptureHeight);

                try {
                    this.mInputSurfaceTexture.updateTexImage();
                } catch (Exception e) {
                    e.printStackTrace();
                    GlUtil.checkGlError("updateTexImage");
                    VideoRenderer.logInfo("RenderThread  doFrame  updateTexImage Error!!  e: " + e.getMessage());
                }

                long timeNs = this.mInputSurfaceTexture.getTimestamp();
                if (timeNs != 0L || this.lastSurfaceTimestamp != timeNs) {
                    resetGlState();
                    // The latched timestamp, in nanoseconds, is kept for
                    // TextureTransporter.pushFrame, which receives it with each output texture.
                    this.lastSurfaceTimestamp = timeNs;
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.previewFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer001");
                    this.mOESDrawer.drawFrame(this.mOESTextureID, null, null, null, null);
                }
            }
        }

        // Drops frames so that the measured frame rate approaches targetFps.
        public boolean shouldDropFrame() {
            // Drops nothing while the measured fps is at or below the target, which includes the
            // first 3 s when fps is 0. Example: fps 30, target 15 goes to the bottom branch with n
            // 1 and alternates drop and keep.
            int frameTarget = this.targetFps.get();
            if (fps > frameTarget) {
                int skipTest = fps - frameTarget + skipCount;
                if (skipTest < 0) {
                    skipCount = 0;
                    skipTest = 0;
                }
                // Used when fewer than half the frames must go: one frame in every step is
                // dropped. Example: fps 30, target 20 gives skipTest 10 and step 3. After the
                // first drop, every third frame is dropped, which is 10 of 30.
                if (skipTest > 0 && skipTest * 2 < fps) {
                    if (dropCount > 0) {
                        dropCount = 0;
                        return true;
                    }
                    int step = fps / skipTest;
                    if (skipAdjust >= step) {
                        // Seeds the next round with a negative remainder, which lowers skipTest,
                        // so the rounding left over from fps/skipTest is spread across later
                        // rounds.
                        skipCount = -(fps % skipTest) / 3;
                        skipAdjust = 1;
                        return true;
                    }
                    skipAdjust++;
                    return false;
                }
                skipAdjust = 0;
                // Drops n frames in a row and then keeps one. The remainder skipTest % target is
                // carried in skipCount and raises later counts. Example: fps 50, target 15 gives
                // skipTest 35 and n 2, then skipTest 40.
                int n = skipTest / frameTarget;
                if (dropCount < n) {
                    dropCount++;
                    return true;
                }
                skipCount = skipTest % frameTarget;
                dropCount = 0;
            }
            return false;
        }

        /**
         * Called once per displayed local frame. The first call only sets the time mark. After
         * more than 3000 ms, fps becomes the frames counted in that window divided by 3 using
         * integer division, so 92 frames gives 30.
         */
        public final void updateFrameRateStats() {
            this.frameCount++;//draw loop cycles
            if (this.fpsTimeMark == 0L) {
                this.fpsTimeMark = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.fpsTimeMark > 3000L) {
                this.fpsTimeMark = System.currentTimeMillis();
                this.fps = (frameCount - lastFrameCount) / 3;
                lastFrameCount = frameCount;
            }
        }

        public final void drawLocalSurface() {
            // previewTextureId must be set by preparePreviewFrameBuffer first.
            if (this.mLocalPreviewDrawer != null && previewTextureId != 0) {
                int rotation = this.computeOrientation();
                // The crop depends only on whether the rotation is a multiple of 180. So 0 to 180
                // keeps the drawable, while 90 to 0 rebuilds it. Back-camera images are mirrored
                // horizontally.
                if (this.mLocalPreviewDrawable == null || this.mLastLocalPreviewRotation % 180 != rotation % 180) {
                    VideoRenderer.logInfo("drawLocalSurface  mLastLocalPreviewRotation: " + this.mLastLocalPreviewRotation + ", new rotation: " + rotation + ", mIsFrontCamera: " + this.mIsFrontCamera + ", mCameraOrientation: " + this.mCameraOrientation + ", mWindowSurfaceRotation: " + this.mWindowSurfaceRotation + ", mode:" + this.mCameraMode);
                    this.mLastLocalPreviewRotation = rotation;
                    this.mLocalPreviewDrawable = this.setupDrawable(this.mPreviewWindowSurfaceWidth, this.mPreviewWindowSurfaceHeight, this.mCaptureWidth, this.mCaptureHeight, this.mLastLocalPreviewRotation, !this.mIsFrontCamera, false);
                }

                // The draw matrix set here also serves drawOutputSurface in the same doFrame while
                // auto-rotate is on.
                int finalRotation = (rotation + 180) % 360;
                this.applyRotation(finalRotation);
                this.mLocalPreviewDrawer.drawFrame(this.previewTextureId, this.mDrawMatrix, this.mLocalPreviewDrawable, null, null);
            }
        }

        // Renders the preview texture into the output framebuffer and hands it to the output surface or processor.
        public final void drawOutputSurface() {
            // Feeds output only if output is enabled, the thread is working, output is not paused,
            // a processor is set and the preview texture exists.
            if (this.videoOutputEnabledFlag.get() && this.working && !this.outputPaused && this.surfaceProcessor != null && this.previewTextureId != 0) {
                int rotation = this.computeOutputRotation();
                // A parity change means the output switched between portrait and landscape. The
                // size is recomputed, the processor is told, the delegate is notified and the
                // output framebuffer is rebuilt.
                if (this.mLastOutputRotation % 180 != rotation % 180) {
                    this.updateOutputSize();
                    this.surfaceProcessor.setResolution(this.mOutputVideoWidth, this.mOutputVideoHeight);
                    // The initial size is reported in the same orientation as the current output.
                    // Example: initial 1280x720 with output 720x1280 is reported as 720, 1280,
                    // 720, 1280.
                    if (this.mOutputVideoInitWidth > this.mOutputVideoInitHeight && this.mOutputVideoWidth > this.mOutputVideoHeight || this.mOutputVideoInitWidth < this.mOutputVideoInitHeight && this.mOutputVideoWidth < this.mOutputVideoHeight) {
                        VideoRenderer.notifyOutputResolutionOf(this.mRenderer, this.mOutputVideoInitWidth, this.mOutputVideoInitHeight, this.mOutputVideoWidth, this.mOutputVideoHeight);
                    } else {
                        VideoRenderer.notifyOutputResolutionOf(this.mRenderer, this.mOutputVideoInitHeight, this.mOutputVideoInitWidth, this.mOutputVideoWidth, this.mOutputVideoHeight);
                    }
                    this.outputDrawable = null;
                    this.destroyOutputFrameBuffer();
                    this.prepareOutputFrameBuffer();
                }

                // Lazily creates the output framebuffer. prepareOutputFrameBuffer does nothing
                // while not working, so outputTextureId can stay 0 and the block below is skipped.
                if (this.outputTextureId == 0) {
                    this.prepareOutputFrameBuffer();
                }

                int width = this.surfaceProcessor.getWidth();
                int height = this.surfaceProcessor.getHeight();
                if (this.outputTextureId != 0) {
                    GlUtil.checkGlError("mOutputWindowSurface.makeCurrent()");
                    GLES20.glViewport(0, 0, width, height);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.outputFramebuffer);
                    this.clearFrame();
                    // Without an output EGL surface, the preview is cropped and rotated into the
                    // output framebuffer, and that texture is pushed. With one, the preview is
                    // copied unchanged into the framebuffer and cropped when drawn to the window
                    // surface.
                    if (this.mOutputWindowSurface == null) {
                        // With auto-rotate off, the output rotation includes mOutputVideoRotate,
                        // so the draw matrix is replaced. With it on, the matrix left by
                        // drawLocalSurface is reused.
                        if (!this.mAutoRotateEnable) {
                            this.applyRotation((float) this.computeOutputRotation());
                        }
                        Drawable2d drawable = this.outputDrawable;
                        if (drawable == null) {
                            return;
                        }
                        this.mLocalPreviewDrawer.drawFrame(this.previewTextureId, this.mDrawMatrix, drawable, null, null);
                    } else {
                        if (!this.mAutoRotateEnable) {
                            this.applyRotation((float) this.computeOutputRotation());
                        }
                        this.mLocalPreviewDrawer.drawFrame(this.previewTextureId, null, null, null, null);
                    }

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glViewport(0, 0, width, height);
                    EglSurface outputSurface = this.mOutputWindowSurface;
                    if (outputSurface != null) {
                        if (this.outputDrawable == null) {
                            return;
                        }
                        outputSurface.makeCurrent();
                        // mLastOutputRotation is updated only once a frame actually goes out, so
                        // an early return above leaves the orientation check armed for the next
                        // frame.
                        this.mLastOutputRotation = rotation;
                        this.mLocalPreviewDrawer.drawFrame(this.outputTextureId, this.mDrawMatrix, this.outputDrawable, null, null);
                        // Each output frame is stamped with NanoClock.nowNanos rather than the
                        // camera timestamp before the swap.
                        this.mOutputWindowSurface.setPresentationTime(NanoClock.nowNanos());
                        this.mOutputWindowSurface.swapBuffers();
                    } else {
                        if (this.outputDrawable == null) {
                            return;
                        }
                        this.mLastOutputRotation = rotation;
                        ImageSource processor = this.surfaceProcessor;
                        // Only a TextureTransporter processor receives the texture. Any other
                        // processor without a surface gets only the notification below.
                        if (processor instanceof TextureTransporter) {
                            ((TextureTransporter) processor).pushFrame(this.mOutputVideoWidth, this.mOutputVideoHeight, this.outputTextureId, this.mTextureMatrix, this.lastSurfaceTimestamp);
                        }
                    }

                    // The empty video frame is sent after either path, as a per-frame notification
                    // to the processor.
                    Frame.FrameListener listener = this.surfaceProcessor;
                    if (listener != null) {
                        listener.onFrame(Frame.EMPTY_VIDEO);
                    }
                }
            }
        }

        /**
         * Remote mode: textures are uploaded first, then each stream is drawn over the whole
         * window with an aspect crop and its own rotation. Texture ids whose frame data has
         * already been removed are skipped. The drawable is rebuilt on every frame.
         */
        public final void drawFrameTextures() {
            if (this.mLocalPreviewDrawer == null) {
                return;
            }

            this.uploadFrameTextures();
            Iterator iterator = this.textureIds.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = (Map.Entry) iterator.next();
                FrameData d = VideoRenderer.getFrameDataMap(this.mRenderer).get(entry.getKey());
                if (d != null) {
                    Drawable2d drawable = this.setupDrawable(this.mPreviewWindowSurfaceWidth, this.mPreviewWindowSurfaceHeight, d.width, d.height, 0, !this.mIsLocalPreviewMirror, false);
                    if (drawable != null) {
                        this.setDrawMatrix(1.0F, (float) d.rotation);
                        this.mLocalPreviewDrawer.drawFrame(entry.getValue(), this.mDrawMatrix, drawable, null, null);
                    }
                }
            }

        }

        public int getCaptureHeight() {
            return this.mCaptureHeight;
        }

        public int getCaptureWidth() {
            return this.mCaptureWidth;
        }

        public void setLocalPreviewMirror(boolean isMirror) {
            this.mIsLocalPreviewMirror = isMirror;
        }

        public RenderHandler getHandler() {
            return this.handler;
        }

        /**
         * Example: a camera orientation of 90 and window rotation of 0 gives 270. A local rotation
         * of 90 on the front camera adds 270 more, giving (360 - 90 + 270) % 360 = 180.
         */
        public final int computeOrientation() {
            int localRotate = 0;
            if (this.mLocalVideoRotate != 0) {
                localRotate = this.mLocalVideoRotate;
                if (this.mIsFrontCamera) {
                    localRotate += 180;
                }
            }

            int sum = this.mCameraOrientation + this.mWindowSurfaceRotation;
            return (360 - sum % 360 + localRotate) % 360;
        }

        /**
         * Example with auto-rotate off on a back camera: an orientation of 270 and output rotate
         * of 90 give 0. With auto-rotate on, output follows the display orientation.
         */
        public final int computeOutputRotation() {
            if (this.mAutoRotateEnable) {
                return this.computeOrientation();
            } else {
                return this.mIsFrontCamera ? (this.computeOrientation() + (this.mOutputVideoRotate + 180)) % 360 : (this.computeOrientation() + this.mOutputVideoRotate) % 360;
            }
        }

        public boolean isWorking() {
            return this.working;
        }

        /**
         * THREAD_PRIORITY_URGENT_DISPLAY is requested for this thread. threadReady is set only
         * after the handler and EglCore exist, so a waiting constructor never sees a null handler
         * once ready. Looper.loop returns after shutdown, and the output objects and context are
         * released on this thread.
         */
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            Looper.prepare();
            this.handler = new RenderHandler(this);
            this.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            this.threadReady = true;
            Looper.loop();
            this.destroyOutputFrameBuffer();
            if (this.eglCore != null) {
                this.eglCore.makeNothingCurrent();
                this.eglCore.release();
                this.eglCore = null;
            }

            this.threadReady = false;
            this.mRenderer = null;
            VideoRenderer.logInfo("RenderThread  end ================.");
        }

        /**
         * Needs a current context. The TEXTURE_2D drawer draws the preview, remote and output
         * textures, while the TEXTURE_EXT drawer draws the camera's external OES texture.
         */
        public final void prepareGl() {
            this.mLocalPreviewDrawer = new GlDrawer(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            this.mOESDrawer = new GlDrawer(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            VideoRenderer.logInfo("RenderThread  prepareGl end.");
        }

        public final void prepareInputSurfaceTexture() {
            VideoRenderer.logInfo("RenderThread prepareInputSurfaceTexture start.");
            // Skipped while the delegate already holds a texture, so the camera keeps feeding the
            // existing one.
            if (VideoRenderer.getHasSetPreview(this.mRenderer)) {
                return;
            }

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            this.mOESTextureID = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.mOESTextureID);
            GlUtil.checkGlError("glBindTexture mTextureID");
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError("glTexParameter");
            this.mInputSurfaceTexture = new SurfaceTexture(this.mOESTextureID);
            // The buffer size comes from the capture size known at this moment, so
            // updateCaptureResolution has to be processed before prepareDisplayWindow.
            this.mInputSurfaceTexture.setDefaultBufferSize(this.mCaptureWidth, this.mCaptureHeight);
            // Frames on this texture reach the renderer's onFrameAvailable, which posts doFrame.
            this.mInputSurfaceTexture.setOnFrameAvailableListener(this.mRenderer);
            this.lastSurfaceTimestamp = 0L;
            VideoRenderer.applyPreviewTextureOf(this.mRenderer, this.mInputSurfaceTexture);
            log("RenderThread  prepareInputSurfaceTexture end.");
        }

        /**
         * Does nothing unless working. The output size is computed first, so the texture,
         * framebuffer and drawable all use the current output dimensions.
         */
        public final void prepareOutputFrameBuffer() {
            VideoRenderer.logInfo("prepareOutputFrameBuffer  start.");
            if (!this.isWorking()) {
                return;
            }

            this.updateOutputSize();
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            this.outputTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.outputTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, Math.round(this.mOutputVideoWidth), Math.round(this.mOutputVideoHeight), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glGenFramebuffers(1, textures, 0);
            this.outputFramebuffer = textures[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.outputFramebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.outputTextureId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // An output EGL surface is created once, when the processor exposes a Surface. If
            // creation fails, the field stays null and output takes the texture-push path.
            if (this.mOutputWindowSurface == null && this.surfaceProcessor != null) {
                Surface surface = this.surfaceProcessor.getSurface();
                if (surface != null) {
                    try {
                        this.mOutputWindowSurface = new EglWindowSurface(this.eglCore, surface, false);
                    } catch (RuntimeException e) {
                        this.mOutputWindowSurface = null;
                        VideoRenderer.logInfo("RenderThread  prepareOutputFrameBuffer  mOutputWindowSurface create error!!  surface: " + surface + ", e: " + e.getMessage());
                    }
                }
            }

            this.createOutputDrawable();
            VideoRenderer.logInfo("prepareOutputFrameBuffer  end.");
        }

        public final void createOutputDrawable() {
            VideoRenderer.logInfo("createOutputDrawable  start.");
            // Keeps an existing drawable and requires the display surface. updateCaptureResolution
            // and drawOutputSurface clear this field when a rebuild is needed.
            if (this.outputDrawable != null || this.displayWindowSurface == null) {
                return;
            }

            // With any size still 0, the drawable stays null, and drawOutputSurface returns before
            // sending anything.
            if (this.mOutputVideoWidth > 0 && this.mOutputVideoHeight > 0 && this.mCaptureWidth > 0 && this.mCaptureHeight > 0) {
                int rotation = this.computeOutputRotation();
                this.outputDrawable = this.setupDrawable(this.mOutputVideoWidth, this.mOutputVideoHeight, this.mCaptureWidth, this.mCaptureHeight, rotation, !this.mIsFrontCamera, false);
                VideoRenderer.logInfo("createOutputDrawable  end. mLastOutputRotation: " + this.mLastOutputRotation + ", mOutputVideoWidth: " + this.mOutputVideoWidth + ", mOutputVideoHeight: " + this.mOutputVideoHeight + ", mCameraCaptureWidthFixed: " + this.mCaptureWidth + ", mCameraCaptureHeightFixed: " + this.mCaptureHeight + ", mWindowSurfaceRotation: " + this.mWindowSurfaceRotation + ", mAutoRotateEnable: " + this.mAutoRotateEnable + ", mOutputVideoRotate: " + this.mOutputVideoRotate + ", rotate: " + rotation);
            } else {
                VideoRenderer.logInfo("RenderThread  createOutputDrawable   params invalid.  mOutputVideoWidth: " + this.mOutputVideoWidth + ", mOutputVideoHeight: " + this.mOutputVideoHeight + ", mCameraCaptureWidthFixed: " + this.mCaptureWidth + ", mCameraCaptureHeightFixed: " + this.mCaptureHeight);
            }
        }

        public final void updateOutputSize() {
            VideoRenderer.logInfo("checkChangeOutputResolution  start.");
            int rotation = this.computeOutputRotation();
            // A 90 or 270 degree rotation swaps the initial size, so 1280x720 becomes 720x1280. A
            // positive adapter size then replaces the result as given, without swapping.
            if (rotation % 180 != 0) {
                this.mOutputVideoWidth = this.mOutputVideoInitHeight;
                this.mOutputVideoHeight = this.mOutputVideoInitWidth;
            } else {
                this.mOutputVideoWidth = this.mOutputVideoInitWidth;
                this.mOutputVideoHeight = this.mOutputVideoInitHeight;
            }

            if (this.mOutputVideoAdapterWidth > 0 && this.mOutputVideoAdapterHeight > 0) {
                this.mOutputVideoWidth = this.mOutputVideoAdapterWidth;
                this.mOutputVideoHeight = this.mOutputVideoAdapterHeight;
            }

            VideoRenderer.logInfo("RenderThread  checkChangeOutputResolution  end. mOutputVideoWidth: " + this.mOutputVideoWidth + ", mOutputVideoHeight: " + this.mOutputVideoHeight + ", mOutputVideoAdapterWidth: " + this.mOutputVideoAdapterWidth + ", mOutputVideoAdapterHeight: " + this.mOutputVideoAdapterHeight + ", mOutputVideoInitWidth: " + this.mOutputVideoInitWidth + ", mOutputVideoInitHeight: " + this.mOutputVideoInitHeight + ", rotation: " + rotation);
        }

        /**
         * The ids are set to -1 after deletion. Since only positive ids are deleted, a second call
         * deletes nothing.
         */
        public final void releasePreviewBuffers() {
            int[] buffer = new int[1];
            if (this.previewTextureId > 0) {
                buffer[0] = this.previewTextureId;
                GLES20.glDeleteTextures(1, buffer, 0);
                this.previewTextureId = -1;
            }

            if (this.previewFramebuffer > 0) {
                buffer[0] = this.previewFramebuffer;
                GLES20.glDeleteFramebuffers(1, buffer, 0);
                this.previewFramebuffer = -1;
            }

            if (this.previewRenderbuffer > 0) {
                buffer[0] = this.previewRenderbuffer;
                GLES20.glDeleteRenderbuffers(1, buffer, 0);
                this.previewRenderbuffer = -1;
            }
            GlUtil.logGlError("releaseFrameBuffer");
        }

        /**
         * Byte-array preview callbacks are ignored. This class takes camera images only from the
         * SurfaceTexture.
         */
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
        }

        /**
         * Needs a current context. Builds a capture-sized RGBA color texture plus a 16-bit depth
         * renderbuffer, after releasing the previous ones. An incomplete status (not GL_FRAMEBUFFER_COMPLETE) is
         * only logged.
         */
        public void preparePreviewFrameBuffer() {
            log("preparePreviewFrameBuffer  w: " + this.mCaptureWidth + ", h: " + this.mCaptureHeight);
            this.releasePreviewBuffers();
            int[] textures = new int[1];
            GlUtil.checkGlError("prepareFramebuffer start");
            int width = this.mCaptureWidth;
            int height = this.mCaptureHeight;
            GLES20.glGenTextures(1, textures, 0);
            GlUtil.checkGlError("glGenTextures");
            this.previewTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.previewTextureId);
            GlUtil.checkGlError("glBindTexture " + this.previewTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError("glTexParameter");
            GLES20.glGenFramebuffers(1, textures, 0);
            GlUtil.checkGlError("glGenFramebuffers");
            this.previewFramebuffer = textures[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.previewFramebuffer);
            GlUtil.checkGlError("glBindFramebuffer " + this.previewFramebuffer);
            GLES20.glGenRenderbuffers(1, textures, 0);
            GlUtil.checkGlError("glGenRenderbuffers");
            this.previewRenderbuffer = textures[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.previewRenderbuffer);
            GlUtil.checkGlError("glBindRenderbuffer " + this.previewRenderbuffer);
            // Builds the 16-bit depth renderbuffer at the same capture size as the color texture.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GlUtil.checkGlError("glRenderbufferStorage");
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.previewRenderbuffer);
            GlUtil.checkGlError("glFramebufferRenderbuffer");
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.previewTextureId, 0);
            GlUtil.checkGlError("glFramebufferTexture2D");
            int status = GLES20.glCheckFramebufferStatus(36160);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                log("preparePreviewFrameBuffer   GLError: status=" + status);
            }

            // Unbinds so that later drawing goes to the window unless a framebuffer is bound
            // explicitly.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlUtil.checkGlError("prepareFramebuffer done");
        }

        public void clearLocalDrawable() {
            this.mLocalPreviewDrawable = null;
        }

        /**
         * Called by updateInputTexture just before it binds the preview framebuffer and draws the
         * camera image.
         */
        public final void resetGlState() {
            GLES20.glDisable(2929);
            GLES20.glDisable(2884);
            this.clearFrame();
        }

        /**
         * A null processor detaches output by releasing the output window surface, output texture
         * and output framebuffer. drawOutputSurface then stops feeding.
         */
        public void setSurfaceProcessor(ImageSource surfaceProcessor) {
            this.surfaceProcessor = surfaceProcessor;
            // A non-null processor only replaces the reference. Its output objects are built
            // lazily by drawOutputSurface.
            if (surfaceProcessor == null && this.mOutputWindowSurface != null) {
                this.mOutputWindowSurface.release();
                this.mOutputWindowSurface = null;
            }

            if (surfaceProcessor == null && this.outputTextureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{this.outputTextureId}, 0);
                this.outputTextureId = 0;
            }

            if (surfaceProcessor == null && this.outputFramebuffer > 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{this.outputFramebuffer}, 0);
                this.outputFramebuffer = 0;
            }

        }

        public void setFrontCamera(boolean isFrontCamera) {
            this.mIsFrontCamera = isFrontCamera;
        }

        public void setLocalVideoRotate(int rotate) {
            this.mLocalVideoRotate = rotate;
            log("setLocalVideoRotate  mLocalVideoRotate: " + this.mLocalVideoRotate);
        }

        /**
         * initDisplayWindowSurface overwrites this value with DeviceUtils.getRotation each time a
         * display surface is attached.
         */
        public void setWindowSurfaceRotate(int rotate) {
            log("setWindowSurfaceRotate  rotate: " + rotate);
            this.mWindowSurfaceRotation = rotate;
        }

        /**
         * prepareDisplayWindow sets this back to false, so a pause does not outlast a display
         * re-preparation.
         */
        public void setOutputPaused(boolean paused) {
            this.outputPaused = paused;
        }

        public void setOutputRotate(int rotate) {
            this.mOutputVideoRotate = rotate;
        }

        /**
         * Called directly from the caller's thread rather than through the handler. The atomic
         * makes the change visible to the render thread.
         */
        public void enableVideoOutput(boolean enable) {
            VideoRenderer.logInfo("RenderThread  enableVideoOutput  enable: " + enable);
            this.videoOutputEnabledFlag.set(enable);
        }

        /**
         * Clearing the adapter override makes updateOutputSize fall back to this size.
         */
        public void setOutputResolution(int width, int height) {
            VideoRenderer.logInfo("setOutputResolution  width: " + width + ", height: " + height);
            this.mOutputVideoInitWidth = width;
            this.mOutputVideoInitHeight = height;
            this.mOutputVideoAdapterWidth = 0;
            this.mOutputVideoAdapterHeight = 0;
        }

        public void changeOutputResolution(int width, int height, boolean adapterOnly) {
            log("changeOutputResolution  start.   width: " + width + ", height: " + height + ", mOutputVideoWidth: " + this.mOutputVideoWidth + ", mOutputVideoHeight:" + this.mOutputVideoHeight + ", mOutputSurfaceProcessor: " + this.surfaceProcessor);
            // Ignored until an output size exists, that is, until the output framebuffer has been
            // built at least once.
            if (width > 0 && height > 0 && this.mOutputVideoWidth > 0 && this.mOutputVideoHeight > 0) {
                if (!adapterOnly) {
                    this.mOutputVideoInitWidth = width;
                    this.mOutputVideoInitHeight = height;
                    this.mOutputVideoAdapterWidth = 0;
                    this.mOutputVideoAdapterHeight = 0;
                }

                float ratio1 = (float) width * 1.0F / (float) height;
                float ratio2 = (float) this.mOutputVideoWidth * 1.0F / (float) this.mOutputVideoHeight;
                // A request equal to the current size, or to its swap, changes nothing beyond the
                // initial size stored above.
                if (width == this.mOutputVideoWidth && height == this.mOutputVideoHeight || width == this.mOutputVideoHeight && height == this.mOutputVideoWidth) {
                    log("changeOutputResolution  do not need to change. ratio1:" + ratio1 + ", ratio2: " + ratio2);
                    return;
                }

                if (this.surfaceProcessor != null) {
                    // The override takes the current output's orientation. Example: current
                    // 720x1280 and request 1920x1080 give an adapter size of 1080x1920.
                    this.mOutputVideoAdapterWidth = width >= height && this.mOutputVideoWidth >= this.mOutputVideoHeight || width <= height && this.mOutputVideoWidth <= this.mOutputVideoHeight ? width : height;
                    this.mOutputVideoAdapterHeight = width >= height && this.mOutputVideoWidth >= this.mOutputVideoHeight || width <= height && this.mOutputVideoWidth <= this.mOutputVideoHeight ? height : width;
                    this.surfaceProcessor.setResolution(this.mOutputVideoAdapterWidth, this.mOutputVideoAdapterHeight);
                    this.destroyOutputFrameBuffer();
                    this.outputDrawable = null;
                    this.prepareOutputFrameBuffer();
                    // Continuing that example, the stored initial size is 1920x1080 but the output
                    // is portrait, so the delegate receives 1080, 1920, 1080, 1920.
                    if (!adapterOnly) {
                        if (this.mOutputVideoInitWidth > this.mOutputVideoInitHeight && this.mOutputVideoWidth > this.mOutputVideoHeight || this.mOutputVideoInitWidth < this.mOutputVideoInitHeight && this.mOutputVideoWidth < this.mOutputVideoHeight) {
                            VideoRenderer.notifyOutputResolutionOf(this.mRenderer, this.mOutputVideoInitWidth, this.mOutputVideoInitHeight, this.mOutputVideoWidth, this.mOutputVideoHeight);
                        } else {
                            VideoRenderer.notifyOutputResolutionOf(this.mRenderer, this.mOutputVideoInitHeight, this.mOutputVideoInitWidth, this.mOutputVideoWidth, this.mOutputVideoHeight);
                        }
                    }
                }

                log("changeOutputResolution  end.  mOutputVideoAdapterWidth: " + this.mOutputVideoAdapterWidth + ", mOutputVideoAdapterHeight: " + this.mOutputVideoAdapterHeight);
            }

        }

        public void setAutoRotate(boolean autoRotateEnable) {
            this.mAutoRotateEnable = autoRotateEnable;
        }

        /**
         * A null callback cancels any pending request. When not working, the callback runs at once
         * with -1. Otherwise the request replaces any earlier unserved one and is served in the
         * next doFrame.
         */
        public void requestSnapshot(SnapshotParams params) {
            if (params.callback == null) {
                this.mSnapshotParams = null;
                log("sendTakeCameraSnapshot  params.callback is null.");
                return;
            }

            if (!this.isWorking()) {
                params.callback.onCameraSnapshotComplete(-1, null);
            } else {
                this.mSnapshotParams = params;
            }
        }

        public void setCameraMode(int cameraMode) {
            log("sendCameraMode mode: " + cameraMode);
            this.mCameraMode = cameraMode;
        }

        public void setCameraOrientation(int orientation) {
            log("setCameraOrientation  cameraOrientation " + orientation);
            this.mCameraOrientation = orientation;
        }

        /**
         * doFrame, drawOutputSurface and prepareOutputFrameBuffer all require this flag.
         */
        public void setWorking(boolean working) {
            this.working = working;
        }

        public void prepareDisplayWindow(boolean isLocalDisplaySurface) {
            log("RenderThread  prepareDisplayWindowSurface  start.  mInnerIsWorking " + this.working + ",  mHasSetPreview " + VideoRenderer.getHasSetPreview(this.mRenderer) + ",  mIsLocalDisplaySurface: " + isLocalDisplaySurface);
            // The mode is stored before the surface check, so it still applies if the surface
            // arrives later.
            this.mIsLocalDisplaySurface = isLocalDisplaySurface;
            if (this.displayWindowSurface == null) {
                return;
            }

            this.mLocalPreviewDrawable = null;
            log("RenderThread  prepareDisplayWindowSurface  , mCameraCaptureWidthFixed: " + this.mCaptureWidth + ", mCameraCaptureHeightFixed: " + this.mCaptureHeight);
            this.displayWindowSurface.makeCurrent();
            // Only local mode needs a camera texture. Both modes need the preview framebuffer and
            // the drawers, which are created here with the display surface current.
            if (this.mIsLocalDisplaySurface) {
                this.prepareInputSurfaceTexture();
            }

            this.preparePreviewFrameBuffer();
            this.prepareGl();
            this.outputPaused = false;
            log("RenderThread  prepareDisplayWindowSurface end.");
        }

        public void initDisplayWindowSurface(Surface surface) {
            log("RenderThread  initDisplayWindowSurface start");

            // If EglWindowSurface rejects the surface, the display stays null, so doFrame draws
            // nothing and prepareDisplayWindow returns early. The previous width and height are
            // kept in that case.
            try {
                this.displayWindowSurface = new EglWindowSurface(this.eglCore, surface, false);
                this.mPreviewWindowSurfaceWidth = this.displayWindowSurface.getWidth();
                this.mPreviewWindowSurfaceHeight = this.displayWindowSurface.getHeight();
                this.mWindowSurfaceRotation = DeviceUtils.getRotation();
            } catch (IllegalArgumentException e) {
                this.displayWindowSurface = null;
                log("RenderThread  initDisplayWindowSurface  error   e: " + e.getMessage());
            }

            log("RenderThread  initDisplayWindowSurface  end.  mPreviewWindowSurfaceWidth: " + this.mPreviewWindowSurfaceWidth + ", mPreviewWindowSurfaceHeight: " + this.mPreviewWindowSurfaceHeight);
        }

        public final void applyRotation(float rotate) {
            this.setDrawMatrix(this.mPreviewViewScale, rotate);
        }

        /**
         * Rotates texture coordinates around the center (0.5, 0.5). With scale 1 and 180 degrees,
         * (0,0) maps to (1,1). The scale is undone around the same center.
         */
        public final void setDrawMatrix(float scale, float rotate) {
            Matrix.setIdentityM(this.mDrawMatrix, 0);
            Matrix.translateM(this.mDrawMatrix, 0, 0.5F, 0.5F, 0.0F);
            Matrix.rotateM(this.mDrawMatrix, 0, rotate, 0.0F, 0.0F, 1.0F);
            Matrix.scaleM(this.mDrawMatrix, 0, scale, scale, 1.0F);
            Matrix.translateM(this.mDrawMatrix, 0, -0.5F * scale, -0.5F * scale, 0.0F);
        }

        // Crops the texture coordinates so the image fills the target keeping its aspect ratio.
        public final Drawable2d setupDrawable(int targetWidth, int targetHeight, int imageWidth, int imageHeight, int rotation, boolean mirrorX, boolean mirrorY) {
            // The texture rectangle starts as the full image. scaledWidth is the width the image
            // would have at the target height, using the inverse aspect ratio when rotated by 90
            // or 270 degrees.
            RectF texRect = new RectF(0.0F, 1.0F, 1.0F, 0.0F);
            float aspect = (float) imageWidth / imageHeight;
            int scaledWidth = Math.round(targetHeight * (rotation % 180 != 0 ? 1.0F / aspect : aspect));
            // Example: target 720x1280 and image 1280x720 at rotation 0 give a scaledWidth of
            // 2276, so left is about 0.342 and right about 0.658. At rotation 90, scaledWidth is
            // 720 and nothing is cropped.
            if (scaledWidth > targetWidth) {
                texRect.left = (1.0F - (float) targetWidth / scaledWidth) / 2.0F;
                texRect.right = 1.0F - texRect.left;
            } else if (scaledWidth < targetWidth) {
                texRect.bottom = (1.0F - (float) scaledWidth / targetWidth) / 2.0F;
                texRect.top = 1.0F - texRect.bottom;
            }
            // The vertex rectangle always covers the whole clip space, from -1 to 1.
            return Drawable2d.a(new RectF(-1.0F, 1.0F, 1.0F, -1.0F), texRect, mirrorX, mirrorY, null);
        }

        public void updatePreviewSurfaceSize(int width, int height, boolean resetDrawable) {
            log("updatePreviewSurfaceSize  width: " + width + ", height: " + height);
            // A change counts only if a previous non-zero size existed, so the first size report
            // never discards the drawable.
            boolean sizeChanged = this.mPreviewWindowSurfaceWidth != 0 && this.mPreviewWindowSurfaceHeight != 0 && (this.mPreviewWindowSurfaceWidth != width || this.mPreviewWindowSurfaceHeight != height);
            this.mPreviewWindowSurfaceWidth = width;
            this.mPreviewWindowSurfaceHeight = height;
            if (sizeChanged && resetDrawable) {
                this.mLocalPreviewDrawable = null;
            }

        }

        public void updateCaptureResolution(int width, int height) {
            this.mCaptureWidth = width;
            this.mCaptureHeight = height;
            VideoRenderer.logInfo("RenderThread  updateCaptureResolution  mCameraCaptureWidthFixed: " + this.mCaptureWidth + ",  mCameraCaptureHeightFixed: " + this.mCaptureHeight);
            // The output drawable is rebuilt only if it already exists and a display surface is
            // present, because createOutputDrawable needs both.
            if (this.outputDrawable != null && this.displayWindowSurface != null) {
                this.outputDrawable = null;
                this.createOutputDrawable();
            }
        }

        /**
         * Nanosecond timestamp of the last latched camera image. It is reset to 0 whenever the
         * camera SurfaceTexture is created or released.
         */
        public long lastSurfaceTimestamp;
    }

    /**
     * setPreviewTexture and updateOutputResolution are called from the render thread. The value
     * returned by setPreviewTexture becomes mHasSetPreview.
     */
    public interface RenderDelegate {
        boolean setPreviewTexture(SurfaceTexture surfaceTexture);

        void updateOutputResolution(int initWidth, int initHeight, int outputWidth, int outputHeight);

        void onFirstCaptureFrameDisplay(int width, int height);
    }

    /**
     * One remote stream's latest RGBA pixels. onFrame writes them under frameLock and
     * uploadFrameTextures reads them. A false active flag marks the stream for removal with its
     * texture.
     */
    public class FrameData {
        public ByteBuffer data;
        public int width;
        public int height;
        public long timestamp;
        public int rotation;
        public boolean active;


        public static boolean isActive(FrameData frameData) {
            return frameData.active;
        }

        public static boolean setActive(FrameData frameData, boolean active) {
            frameData.active = active;
            return frameData.active;
        }
    }
}
