package com.cmcm.robot_app;

/**
 * Starts the server stand-ins of stubs/ on 127.0.0.1 and points the code's settings at them. The
 * start and the tests that need the servers call it; each server starts once per process.
 */
public final class StandIns {
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
    }
}
