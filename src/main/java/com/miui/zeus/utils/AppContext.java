/*
 * Static holder for the application context and a main-looper Handler that the rest of the code
 * fetches on demand; init must run first, since until then getContext returns null and callers
 * such as PreferenceStore dereference it.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * The host application's context, set once by the host through init, and a main-thread handler.
 */
public final class AppContext {

    private static Context sContext;
    private static Handler sHandler;

    private AppContext() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the given one, so a static reference never
        // holds a short-lived component such as an Activity.
        sContext = context.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return sContext;
    }

    public static Handler getHandler() {
        return sHandler;
    }

    /**
     * True when the host app is debuggable.
     */
    public static boolean isDebugMode() {
        return sContext != null && (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
