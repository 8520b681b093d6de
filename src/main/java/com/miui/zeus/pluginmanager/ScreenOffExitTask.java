/*
 * Ends the whole process with exit status 0 when run; PluginActionReceiver posts it on screen-off
 * while the app is in the background.
 */
package com.miui.zeus.pluginmanager;

import com.miui.zeus.utils.task.SafeRunnable;

class ScreenOffExitTask extends SafeRunnable {

    final PluginActionReceiver receiver;

    ScreenOffExitTask(PluginActionReceiver r, String tag, String msg) {
        super(tag, msg);
        receiver = r;
    }

    @Override
    protected void execute() {
        System.exit(0);
    }
}
