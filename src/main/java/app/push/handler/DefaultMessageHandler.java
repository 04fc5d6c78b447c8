package app.push.handler;

import android.content.Context;

import push.core.ReportManager;

public class DefaultMessageHandler implements MessageHandler {

    @Override
    public void handle(Context context, String channel) {

        // Does nothing without a context. channel both picks the channel instance and initialises
        // it; failures are swallowed.
        if (context != null) {
            try {
                ReportManager.getInstanceForChannel(channel).setContext(context);
                ReportManager.getInstanceForChannel(channel).initChannel(channel);
            } catch (Exception e) {
            }
        }
    }
}
