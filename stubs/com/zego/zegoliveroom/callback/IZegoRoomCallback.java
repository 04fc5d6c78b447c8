// Stand-in for the Zego LiveRoom SDK (not served).
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

public interface IZegoRoomCallback {
    /** type: ZegoLiveRoom.STREAM_ADDED or STREAM_DELETED. */
    void onStreamUpdated(int type, ZegoStreamInfo[] streams, String roomID);
}
