/*
 * Callback that hands a received message over as one string.
 */
package live.callback;

public interface MessageCallback {

    void onMessage(String msg);

}
