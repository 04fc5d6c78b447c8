package com.sdk.app.model;

import android.os.Bundle;

/**
 * A crash or ANR found by a parser or the ANR watchdog: the rebuilt throwable, if any, and the
 * report's keys.
 */
public class AnrResult {

    public Throwable throwable;

    public Bundle bundle;
}
