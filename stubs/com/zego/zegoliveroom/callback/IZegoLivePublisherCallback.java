// Stand-in for the Zego LiveRoom SDK (not served).
package com.zego.zegoliveroom.callback;

public interface IZegoLivePublisherCallback {
    /** stateCode 0: the stream is published. */
    void onPublishStateUpdate(int stateCode, String streamID);
}
