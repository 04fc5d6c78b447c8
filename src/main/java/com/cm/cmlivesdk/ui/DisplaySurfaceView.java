package com.cm.cmlivesdk.ui;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface that a display view's renderer draws into.
 */
public class DisplaySurfaceView extends SurfaceView {
    public DisplaySurfaceView(Context context) {
        super(context);
    }
}
