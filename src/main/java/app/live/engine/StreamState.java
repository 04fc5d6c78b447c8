package app.live.engine;

/**
 * What the session knows of one remote stream: its ids, the last frame size and rotation, whether
 * its first frame was drawn, the frames delivered (timestamp) and when its size last changed
 * (latency, in seconds).
 */
public class StreamState {
    public String userId;
    public String streamId;
    public long latency;
    public int width;
    public int height;
    public int rotation;
    public boolean renderStarted;
    public long timestamp;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isRenderStarted() {
        return renderStarted;
    }

    public void setRenderStarted(boolean renderStarted) {
        this.renderStarted = renderStarted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
