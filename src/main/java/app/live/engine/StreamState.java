package app.live.engine;

/**
 * What the session knows of one remote stream: its ids, the last frame size and rotation, whether
 * its first frame was drawn, the frames delivered (frameCount) and when its size last changed
 * (resizedAt, in seconds).
 */
public class StreamState {
    public String userId;
    public String streamId;
    public long resizedAt;
    public int width;
    public int height;
    public int rotation;
    public boolean renderStarted;
    public long frameCount;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setResizedAt(long resizedAt) {
        this.resizedAt = resizedAt;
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

    public long getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(long frameCount) {
        this.frameCount = frameCount;
    }
}
