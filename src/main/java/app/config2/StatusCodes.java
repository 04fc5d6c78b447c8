package app.config2;

public class StatusCodes {

  /**
   * Login results (200 joined; 205 invalid parameters, vendor or config; 209 timed out) and errors
   * (210 the vendor request forbidden, 220 a capture error). The values are not contiguous.
   */
  public static int loginSuccess = 200;
  public static int loginInvalid = 205;
  public static int loginTimeout = 209;
  public static int forbidden = 210;
  public static int captureError = 220;

}
