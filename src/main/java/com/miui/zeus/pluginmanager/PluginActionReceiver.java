/*
 * Ends the process shortly after the user leaves the app, but only while the last update response
 * asked for a forced update. PluginManager registers one shared instance after it moves a
 * downloaded plugin into place. A home-key dialog close, or screen-off while the app is not in the
 * foreground, posts an exit task to the shared handler with a 100 ms delay.
 */
package com.miui.zeus.pluginmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.app.AppUtils;

final class PluginActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // forceUpdate is the static flag the download task writes; while it is false every
        // broadcast is ignored.
        if (null == intent || !PluginManager.forceUpdate) {
            return;
        }
        try {
            String action = intent.getAction();
            Log.i(Logger.formatTag("PluginManager"), "action = " + action);

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (!TextUtils.isEmpty(reason) && reason.equals("homekey")) {
                    AppContext.getHandler().postDelayed(new HomeKeyExitTask(this, "PluginManager", ""), 100);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (!AppUtils.isAppForeground(context)) {
                    AppContext.getHandler().postDelayed(new ScreenOffExitTask(this, "PluginManager", ""), 100);
                }
            } else {
                Logger.warn("PluginManager", "Unknown action: " + action);
            }
        } catch (Throwable thr) {
        }
    }

}
