/*
 * Wraps android.util.Log under one tag, with helpers for startup lines, exceptions, events and
 * errors at the debug, error, info and warning levels.
 */
package com.ixraria.shapelink.ui.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's log: messages, exceptions and tracked events, all to logcat.
 */
public class Log {

    private static final String TAG = "Twiik";

    public static void init(Activity activity) {
        out("Started " + activity.getClass().getSimpleName());
    }

    public static void out(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void exception(Throwable e) {
        // getMessage may be null; String.valueOf logs it as "null".
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void exception(Throwable e, String message) {
        android.util.Log.e(TAG, message, e);
    }

    public static void trackEvent(String event, Bundle params) {
        android.util.Log.i(TAG, "event " + event + " " + params);
    }

    public static void trackError(String key, String message, String reason) {
        android.util.Log.w(TAG, "error " + key + ": " + message + " (" + reason + ")");
    }

    public static void trackWorkoutFail(String product, String title, String reason) {
        // Product Run, title Morning and reason timeout log "error workout_fail: Run Morning
        // (timeout)".
        trackError("workout_fail", product + " " + title, reason);
    }
}
