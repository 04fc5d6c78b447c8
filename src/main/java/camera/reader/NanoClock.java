package camera.reader;

/**
 * A clock measuring nanosecond time intervals.
 */
public class NanoClock {
  /**
   * Getting time in monotonic domain. It's equivalent to
   * {@link System#nanoTime()}.
   */
  public static long nowNanos() {
    // Monotonic, for measuring intervals only; not wall-clock time.
    return System.nanoTime();
  }
}
