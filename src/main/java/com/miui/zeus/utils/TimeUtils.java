/*
 * Millisecond constants for building intervals, a readable timestamp formatter and an expiry test
 * against the wall clock.
 */
package com.miui.zeus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Durations in milliseconds and time helpers.
 */
public final class TimeUtils {

    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final int HOUR = 60 * MINUTE;

    private TimeUtils() {
    }

    public static String formatTime(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII, and the default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * True once at least interval milliseconds have passed since last.
     */
    public static boolean isExpired(long last, long interval) {
        // Example: a last of 0 with interval HOUR is true at any current time more than an hour
        // past the epoch.
        return System.currentTimeMillis() - last >= interval;
    }
}
