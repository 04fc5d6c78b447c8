package camera.reader;

import com.cm.cmlivesdk.base.Frame;
import com.cm.cmlivesdk.base.Processor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A node of the frame graph. Frames come in through onFrame, which hands them to handleFrame, and
 * go out through notifyObservers to the downstream listeners joined with add and left with
 * remove. One started flag, set by start and cleared by stop, is read through isActive.
 */
public class BaseReader extends ObserverList<Frame.FrameListener> implements Processor {

  /**
   * The kind of node; every reader so far passes 5.
   */
  public final int type;
  public final AtomicBoolean running = new AtomicBoolean(false);
  public Processor.ProcessorListener processorListener;

  public BaseReader(int type) {
    this.type = type;
  }

  public void start() {
    running.set(true);
  }

  public void stop() {
    running.set(false);
  }

  public boolean isActive() {
    return running.get();
  }

  @Override
  public void onFrame(Frame frame) {
    handleFrame(frame);
  }

  /**
   * Does nothing here; nodes that consume frames override it.
   */
  public void handleFrame(Frame frame) {
  }

  @Override
  public void notifyObserver(Frame.FrameListener listener, Object frame) {
    listener.onFrame((Frame) frame);
  }
}
