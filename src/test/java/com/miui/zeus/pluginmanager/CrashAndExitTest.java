/*
 * Robolectric tests of the plugin manager's crash guard and its exit on leaving during a forced
 * update. The first loads a stub plugin while a newer one is served. After 21 counted crashes,
 * loadPlugin returns null, an update request reaches the server and the crash count returns to
 * zero. After resetHost, 21 more crashes also refuse info with its second argument true. The
 * second checks which home-key and screen-off broadcasts schedule a main-looper task 100 ms out.
 * install, serve, info, drain, resetHost, context and server come from PluginTestBase.
 */
package com.miui.zeus.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;

import com.miui.zeus.monitor.crash.CrashMonitor;
import com.miui.zeus.utils.AppContext;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

public class CrashAndExitTest extends PluginTestBase {

    @Test
    public void moreThanTwentyCrashesRefuseThePluginAndStartAnUpdate() throws Exception {
        install("stub-1.0.0.apk", "stub");
        serve("stub-1.1.0.apk");
        PluginUpdaterInfo info = info("stub", false);
        // The crash count asserted below depends on CrashMonitor's handler already being
        // installed, which only recordPlugin does.
        assertNotNull(PluginManager.getInstance().loadPlugin(info));
        drain();
        // Cleared so the later assertNotNull proves a request was sent after the crashes.
        server.lastParams = null;
        // One more than the twenty that the test name allows.
        crash(21);
        assertEquals(21, CrashMonitor.getInstance().getCrashCount());
        // Debug mode lets the update check run within the 12 h interval.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Past the limit, loadPlugin returns null instead of the plugin.
        assertNull(PluginManager.getInstance().loadPlugin(info));
        drain();
        assertNotNull(server.lastParams);
        assertEquals(0, CrashMonitor.getInstance().getCrashCount());

        resetHost();
        crash(21);
        // With info's second argument true, 21 fresh crashes still make loadPlugin return null.
        assertNull(PluginManager.getInstance().loadPlugin(info("stub", true)));
    }

    @Test
    public void forcedUpdateExitsOnHomeKeyOrScreenOffInTheBackground() throws Exception {
        Intent homeKey = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        PluginActionReceiver receiver = new PluginActionReceiver();
        // Before any forced update, a home-key broadcast delivered straight to a new receiver
        // schedules nothing on the main looper.
        receiver.onReceive(context, homeKey);
        assertEquals(Duration.ZERO, nextTask());

        install("stub-1.0.0.apk", "stub");
        serve("stub-1.1.0.apk");
        server.forceUpdate = true;
        PluginManager.getInstance().loadPlugin(info("stub", false));
        drain();
        // A close-system-dialogs broadcast whose reason is recentapps schedules nothing; only the
        // homekey reason does below.
        context.sendBroadcast(new Intent(homeKey).putExtra("reason", "recentapps"));
        assertEquals(Duration.ZERO, nextTask());
        context.sendBroadcast(homeKey);
        assertEquals(Duration.ofMillis(100), nextTask());

        // Drops the pending task so the screen-off checks start from an empty queue.
        AppContext.getHandler().removeCallbacksAndMessages(null);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While the process is not yet reported as cached, screen off schedules nothing.
        assertEquals(Duration.ZERO, nextTask());
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        // IMPORTANCE_CACHED is not foreground, so AppUtils.isAppForeground returns false for this
        // process.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(Duration.ofMillis(100), nextTask());
        // Cleared so the scheduled task never runs after the test.
        AppContext.getHandler().removeCallbacksAndMessages(null);
    }

    /** How long until the main looper's next task, after delivering what is due; zero for none. */
    private static Duration nextTask() {
        shadowOf(Looper.getMainLooper()).idle();
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // getNextScheduledTaskTime is an uptime, so subtracting the current uptime gives the
        // delay, e.g. 100 ms for the exit task.
        return next.isZero() ? next : next.minusMillis(android.os.SystemClock.uptimeMillis());
    }

    private static void crash(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each throw goes uncaught on a new thread and so reaches the default handler, adding
            // one to the count; join keeps the count exact before the next crash.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("plugin crash");
            });
            thread.start();
            thread.join();
        }
    }
}
