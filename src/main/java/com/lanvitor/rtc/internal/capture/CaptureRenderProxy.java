/*
 * Stores the engine's capture and render settings and a list of display views, and each setter or
 * toggle only records a value in a public field. The display-view list is the shared mutable state
 * guarded by the object's monitor, in add, both removes and release; the other fields are written
 * without locking. release resets the capturing flag, empties the views and drops the JNI bridge
 * reference, but keeps the callbacks, config and client.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.render.LVDisplayView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's own camera capture and display views. The app captures, pushes frames with
 * sendVideoFrame and renders the remote frames it gets from onDrawFrame, so this proxy only keeps
 * the engine's settings and views: it opens no camera and draws nothing.
 */
public class CaptureRenderProxy {
    public final Context mContext;
    public LVRTCEngine mLiveClient;
    public LVAVConfig mAVConfig;
    public BeautyFilterManager mLocalRenderCallback;
    public LVRTCCallback mLiveRoomCallback;
    public LVJNIBridge mRtcContext;
    /**
     * The list is final, so release empties it rather than replacing it; addDisplayView keeps out
     * null and repeated views.
     */
    public final List<LVDisplayView> mDisplayViews = new ArrayList<>();
    public boolean mRotationAdaptation;
    public int mOutputRotation;
    public int mCameraFacing;
    public boolean mCapturing;

    public CaptureRenderProxy(Context context) {
        mContext = context;
    }

    public void setLiveClient(LVRTCEngine liveClient) {
        mLiveClient = liveClient;
    }

    public void setAVConfig(LVAVConfig config) {
        mAVConfig = config;
    }

    public void setLVLocalRenderCallback(BeautyFilterManager callback) {
        mLocalRenderCallback = callback;
    }

    public void setLiveRoomCallback(LVRTCCallback callback) {
        mLiveRoomCallback = callback;
    }

    public void setRtcContext(LVJNIBridge rtcContext) {
        mRtcContext = rtcContext;
    }

    /**
     * The context argument is not used. A view already in the list, judged by equals, is not added
     * a second time.
     */
    public synchronized void addDisplayView(Context context, LVDisplayView view) {
        if (view != null && !mDisplayViews.contains(view)) {
            mDisplayViews.add(view);
        }
    }

    public synchronized void removeDisplayView(LVDisplayView view) {
        mDisplayViews.remove(view);
    }

    public synchronized void removeDisplayView(String userId) {
        // Every view whose userId matches is removed, not just the first, and views with a null
        // userId are never removed by this overload.
        mDisplayViews.removeIf(view -> view.userId != null && view.userId.equals(userId));
    }

    public void enableVideoRotationAdaptation(boolean enable) {
        mRotationAdaptation = enable;
    }

    public void setOutputVideoRotation(int rotation) {
        mOutputRotation = rotation;
    }

    /**
     * This only sets the flag and opens no camera, so start and stop can be repeated or called in
     * either order.
     */
    public void startCapture() {
        mCapturing = true;
    }

    public void stopCapture() {
        mCapturing = false;
    }

    public void switchCameraWithFacing(int facing) {
        mCameraFacing = facing;
    }

    /**
     * A remote frame for the engine's display views; they draw nothing here.
     */
    public void onDisplayFrame(ByteBuffer buffer, int width, int height, int strideY, String userId, String sideInfo) {
    }

    public synchronized void release() {
        mCapturing = false;
        mDisplayViews.clear();
        mRtcContext = null;
    }
}
