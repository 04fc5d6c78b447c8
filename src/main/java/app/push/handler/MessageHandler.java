/*
 * Callback taking a context and a string; DefaultMessageHandler reads it as a channel.
 */
package app.push.handler;

import android.content.Context;

public interface MessageHandler {
    void handle(Context context, String msg);
}
