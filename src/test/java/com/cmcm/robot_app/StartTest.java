package com.cmcm.robot_app;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job A1: the launched activity registers the plugins, whose channels answer Dart. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchRegistersThePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = activity.getDartSide();
        assertEquals("notImplemented", dart.invoke("no_such_channel", "x", null).kind);
    }
}
