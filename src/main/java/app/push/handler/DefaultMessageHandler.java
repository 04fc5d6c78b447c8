package app.push.handler;

import android.content.Context;

import push.core.ReportManager;

public class DefaultMessageHandler implements MessageHandler {

    @Override
    public void handle(Context context, String msg) {

        // Does nothing without a context. msg both picks the channel instance and initialises it;
        // failures are swallowed.
        if (context != null) {
            try {
                ReportManager.getInstanceForChannel(msg).setContext(context);
                ReportManager.getInstanceForChannel(msg).initChannel(msg);
            } catch (Exception e) {
            }
        }
    }
}
