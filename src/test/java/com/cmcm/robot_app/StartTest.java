/*
 * Builds MainActivity through Robolectric's full setup and inspects its DartSide without any Dart
 * code running.
 */
package com.cmcm.robot_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launched activity registers the three plugins, whose channels answer Dart. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchRegistersThePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = activity.getDartSide();
        // Each channel must exist and answer an unknown method with notImplemented, which shows a
        // handler is attached, not just a name.
        for (String channel : new String[] {"com.nornelia.flutter.dalnelio", "cm_flutter_fcm_push", "video_call"}) {
            assertTrue(channel, dart.hasChannel(channel));
            assertEquals(channel, "notImplemented", dart.invoke(channel, "noSuchMethod", null).kind);
        }
        // The launch also registers a platform view type for video frames.
        assertTrue(dart.hasViewType("videoFrames"));
    }
}
