/*
 * Keeps one shared record of the app's live activities and of whether the app is in the
 * foreground, fed by lifecycle callbacks that register installs on the Application. Created
 * activities go to the front of a list capped at 100 and leave it when destroyed, and
 * finishActivities finishes and forgets every listed one. The foreground flag follows a count of
 * started activities and ignores stops caused by configuration changes. register must run first:
 * until then the list is null and finishActivities does nothing.
 */
package app.anr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

public class ActivityTracker {
    public static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Newest first; null until register runs.
     */
    public LinkedList<Activity> activities = null;
    public boolean foreground = false;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        activities = new LinkedList<Activity>();

        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    // Number of activities currently between onStart and onStop.
                    public int startCount = 0;
                    public boolean stoppedChangingConfig = false;

                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        activities.addFirst(activity);
                        // Past 100 entries the oldest one, at the tail, is dropped, so
                        // finishActivities will never finish it.
                        if (activities.size() > 100) activities.removeLast();
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        activities.remove(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        startCount++;
                        // The count rising from 0 to 1 marks the app coming to the foreground,
                        // except right after a configuration-change stop, where the flag was never
                        // cleared.
                        if (startCount == 1 && !stoppedChangingConfig) {
                            foreground = true;
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Example: on rotation the old activity stops with a config change, so the
                        // count drops to 0 but foreground stays true, and the recreated activity's
                        // start leaves it true.
                        stoppedChangingConfig = activity.isChangingConfigurations();
                        startCount--;
                        if (startCount == 0 && !stoppedChangingConfig) {
                            foreground = false;
                        }
                    }
                });
    }

    public void finishActivities() {
        if (activities != null) {
            for (Activity activity : activities) activity.finish();
            activities.clear();
        }
    }

    public boolean isForeground() {
        return foreground;
    }
}
