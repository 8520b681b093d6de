/*
 * Keeps a stored count of uncaught exceptions. The first recordPlugin call makes the singleton the
 * process-wide default handler. After that, each uncaught exception on any thread adds one to the
 * count, logs the recorded plugin ids and passes the exception on to the handler installed before.
 * getCrashCount and clearCrashCount work on the same stored value, so AppContext.init must have
 * run before any of these methods.
 */
package com.miui.zeus.monitor.crash;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.PreferenceStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the process's uncaught exceptions once a plugin has loaded; the count is stored, so it
 * outlives the crash.
 */
public final class CrashMonitor implements Thread.UncaughtExceptionHandler {

    private static final String KEY_CRASH_COUNT = "crash_count";
    private static final CrashMonitor INSTANCE = new CrashMonitor();

    private final PreferenceStore preferences = new PreferenceStore("zeus_crash");
    /**
     * A concurrent set because uncaughtException reads it for the log line without holding the
     * lock; recording the same id twice has no effect.
     */
    private final Set<String> plugins = ConcurrentHashMap.newKeySet();
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean installed;

    private CrashMonitor() {
    }

    public static CrashMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Remembers the plugin and installs the handler on the first call.
     */
    public synchronized void recordPlugin(String pluginId) {
        plugins.add(pluginId);
        if (!installed) {
            installed = true;
            // Saved before the handler is replaced, so a crash still reaches the earlier handler,
            // which may end the process; installed stays true, so later calls never wrap this
            // handler around itself.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public int getCrashCount() {
        return preferences.getInt(KEY_CRASH_COUNT, 0);
    }

    public void clearCrashCount() {
        preferences.putInt(KEY_CRASH_COUNT, 0);
    }

    /**
     * Adds one to the count, then hands the exception on to the previous handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        synchronized (this) {
            // Read and write under the lock so two threads crashing at once both count, for
            // example stored 3 becomes 5. PreferenceStore commits synchronously, so the value is
            // on disk before the previous handler can end the process.
            preferences.putInt(KEY_CRASH_COUNT, getCrashCount() + 1);
        }
        Logger.exception("CrashMonitor", "Crash with plugins " + plugins, ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
