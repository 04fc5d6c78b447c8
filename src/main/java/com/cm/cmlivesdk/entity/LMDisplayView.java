/*
 * Holds one video display target: the user id, the container and surface views it draws into, and
 * whether the picture is flipped or is the local preview. Setters return this so they can be
 * chained. All fields are also public, so they can be written without the setters.
 */
package com.cm.cmlivesdk.entity;

import android.view.ViewGroup;

import com.cm.cmlivesdk.ui.DisplaySurfaceView;

public class LMDisplayView {
    public String uid;
    /**
     * Starts false, so a view is unflipped unless isFlippedHorizontally(true) is called;
     * isLocalPreviewView also defaults to false.
     */
    public boolean isFlipHorizontal = false;
    public boolean isLocalPreviewView;
    public ViewGroup layoutContainer;
    public DisplaySurfaceView displaySurfaceView;

    public DisplaySurfaceView getDisplaySurfaceView() {
        return displaySurfaceView;
    }

    public ViewGroup getLayoutContainer() {
        return layoutContainer;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The no-argument form reads the flag; the boolean overload further down writes it.
     */
    public boolean isFlippedHorizontally() {
        return isFlipHorizontal;
    }

    public boolean isLocalPreviewView() {
        return isLocalPreviewView;
    }

    public LMDisplayView setDisplaySurfaceView(DisplaySurfaceView displaySurfaceView) {
        this.displaySurfaceView = displaySurfaceView;
        return this;
    }

    public LMDisplayView setLayoutContainer(ViewGroup layoutContainer) {
        this.layoutContainer = layoutContainer;
        return this;
    }

    public LMDisplayView setUid(String uid) {
        this.uid = uid;
        return this;
    }

    @Override
    public String toString() {
        // The two view fields print through their own toString, so the output shows whatever those
        // view classes report.
        return "LMDisplayView{" +
                "uid='" + uid + '\'' +
                ", isFlipHorizontal=" + isFlipHorizontal +
                ", isLocalPreviewView=" + isLocalPreviewView +
                ", layoutContainer=" + layoutContainer +
                ", displaySurfaceView=" + displaySurfaceView +
                '}';
    }

    /**
     * Setter overload: the boolean argument sets the flip flag, and the method returns this for
     * chaining.
     */
    public LMDisplayView isFlippedHorizontally(boolean isFlipHorizontal) {
        this.isFlipHorizontal = isFlipHorizontal;
        return this;
    }

    /**
     * Setter overload of isLocalPreviewView(); returns this for chaining.
     */
    public LMDisplayView isLocalPreviewView(boolean isLocalPreviewView) {
        this.isLocalPreviewView = isLocalPreviewView;
        return this;
    }
}
