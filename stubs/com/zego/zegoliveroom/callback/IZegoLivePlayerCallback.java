// Stand-in for the Zego LiveRoom SDK (not served).
package com.zego.zegoliveroom.callback;

public interface IZegoLivePlayerCallback {
    /** stateCode 0: the stream plays. */
    void onPlayStateUpdate(int stateCode, String streamID);
}
