// Stand-in for the Zego LiveRoom SDK (not served): external rendering of the played streams.
package com.zego.zegoliveroom.callback;

import java.nio.ByteBuffer;

public interface IZegoVideoRenderCallback {
    /** One decoded I420 frame of a played stream: the planes one after another in data. */
    void onVideoRenderCallback(ByteBuffer data, int length, String streamID, int width, int height, int[] strides);
}
