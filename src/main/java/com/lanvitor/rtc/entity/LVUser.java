package com.lanvitor.rtc.entity;

/**
 * 房间内的用户. The native engine creates it with the no-argument constructor and sets userId.
 */
public class LVUser {
    public String userId;

    @Override
    public String toString() {
        return "LVUser{userId='" + userId + "'}";
    }
}
