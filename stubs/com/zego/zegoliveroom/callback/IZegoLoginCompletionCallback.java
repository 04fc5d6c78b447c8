// Stand-in for the Zego LiveRoom SDK (not served).
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

public interface IZegoLoginCompletionCallback {
    /** streams: the streams already published in the room. */
    void onLoginCompletion(int errorCode, ZegoStreamInfo[] streams);
}
