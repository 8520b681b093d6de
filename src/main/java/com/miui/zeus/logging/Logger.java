/*
 * Static wrappers that send every message to android.util.Log at info, warn or error level, always
 * under the tag built by formatTag, so all output from this code shares one filterable prefix;
 * exception also passes the Throwable so its stack trace is logged.
 */
package com.miui.zeus.logging;

import android.util.Log;

/**
 * android.util.Log with every tag prefixed by "Zeus-".
 */
public final class Logger {

    private static final String TAG_PREFIX = "Zeus-";

    private Logger() {
    }

    public static String formatTag(String tag) {
        return TAG_PREFIX + tag;
    }

    public static void info(String tag, String msg) {
        Log.i(formatTag(tag), msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(formatTag(tag), msg);
    }

    public static void error(String tag, String msg) {
        Log.e(formatTag(tag), msg);
    }

    public static void exception(String tag, String msg, Throwable thr) {
        Log.e(formatTag(tag), msg, thr);
    }
}
