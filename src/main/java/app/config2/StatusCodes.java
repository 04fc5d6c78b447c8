package app.config2;

public class StatusCodes {

  /**
   * Connection statuses from connecting (200) to disconnected (220). The values are not
   * contiguous.
   */
  public static int connectingState = 200;
  public static int connectedState = 205;
  public static int streamingState = 209;
  public static int reconnectingState = 210;
  public static int disconnectedState = 220;

}
