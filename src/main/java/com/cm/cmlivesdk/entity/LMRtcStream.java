/*
 * Pairs a user id with a stream id. Both setters return this for chaining, and both fields are
 * also public.
 */
package com.cm.cmlivesdk.entity;

public class LMRtcStream {
    // 用户id
    public String mUid;
    // 流id
    public String mStreamId;

    public String getStreamId() {
        return mStreamId;
    }

    public String getUid() {
        return mUid;
    }

    public LMRtcStream setStreamId(String streamId) {
        mStreamId = streamId;
        return this;
    }

    public LMRtcStream setUid(String uid) {
        mUid = uid;
        return this;
    }
}
