/*
 * Runs on the AsyncTask thread pool while PluginManager.loadPlugin blocks on get(), so its Boolean
 * result decides whether loadPlugin returns the plugin or null. A local APK is accepted only when
 * it loads and its signature matches the expected one. Otherwise, with updates enabled and a
 * network, it downloads on this thread and loads again. When updates are enabled, the finally
 * block then asks for a background update check whatever the outcome.
 */
package com.miui.zeus.pluginmanager;

import android.os.AsyncTask;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.security.SignatureUtils;

import java.io.File;

/**
 * Loads the locally downloaded APK, first downloading it on this thread when it is absent or
 * unverified and updates are enabled. Returns true once initPlugin has been called.
 */
class PluginLoadTask extends AsyncTask<Void, Void, Boolean> {

    final PluginManager manager;

    final Plugin plugin;
    final PluginUpdaterInfo info;
    final String pluginName;

    PluginLoadTask(PluginManager manager, Plugin plugin, PluginUpdaterInfo info, String pluginName) {
        this.manager = manager;
        this.plugin = plugin;
        this.info = info;
        this.pluginName = pluginName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            plugin.load();
            // Both conditions are required: a file that loads but carries another signature falls
            // through and is deleted below as a fake.
            if (plugin.isLoaded() && SignatureUtils.verify(
                    AppUtils.getApkSignature(manager.context, plugin.getApkPath()),
                    info.getSignature())) {
                Logger.info("PluginManager", "Find local downloaded plugin, start load plugin");
                manager.initPlugin(pluginName, plugin);
                // Recording the version lets later update requests report what is actually in use.
                info.setLoadedVersion(plugin.getVersion());
                return true;
            }

            if (!manager.updateEnabled) {
                Logger.warn("PluginManager", "Can't find local plugin, and the enable Update is closed, ignore");
                return false;
            }

            // A loaded plugin at this point failed the signature check, so its file is removed
            // before a fresh download.
            if (plugin.isLoaded()) {
                Logger.info("PluginManager", "Find fake apk, delete");
                File fakeFile = new File(plugin.getApkPath());
                if (fakeFile.exists()) {
                    fakeFile.delete();
                }
            }

            if (!NetworkUtils.isNetworkAvailable(manager.context)) {
                Logger.info("PluginManager", "Network not accessible");
                return false;
            }
            Logger.info("PluginManager", "Can't find local plugin, start download");
            // With no usable local APK, the update request carries 0.0.0 as the loaded version.
            info.setLoadedVersion(new Version(0, 0, 0));
            // Stamping the check time now makes the finally block's checkForUpdate skip a second
            // download for 12 hours, unless debug mode is on.
            manager.markCheckTime(info.getPluginName());
            // A null current plugin skips the newer-version test in the download task, and run()
            // works on this thread, so the load below sees the moved file.
            manager.new PluginDownloadTask(info, null).run();
            Logger.info("PluginManager", "Plugin has downloaded, start load plugin");

            plugin.load();
            if (plugin.isLoaded()) {
                Logger.info("PluginManager", "Load successful, init plugin");
                manager.initPlugin(pluginName, plugin);
                return true;
            }
            Logger.info("PluginManager", "Load fail, please check");

        } catch (Exception e) {
            Logger.exception("PluginManager", "Prepare download plugin exception:", e);
        } finally {
            if (manager.updateEnabled && plugin != null)
                manager.checkForUpdate(info, plugin);
        }
        return false;
    }
}
