/*
 * Ends the whole process with exit status 0 when run; PluginActionReceiver posts it after the home
 * key closes system dialogs.
 */
package com.miui.zeus.pluginmanager;

import com.miui.zeus.utils.task.SafeRunnable;

class HomeKeyExitTask extends SafeRunnable {
    final PluginActionReceiver receiver;

    HomeKeyExitTask(PluginActionReceiver r, String tag, String msg) {
        super(tag, msg);
        receiver = r;
    }

    @Override
    protected void execute() {
        System.exit(0);
    }
}
