// Stand-in for the Zego LiveRoom SDK (not served): a stream in the room and the user who publishes it.
package com.zego.zegoliveroom.entity;

public class ZegoStreamInfo {
    public String userID;
    public String streamID;
}
