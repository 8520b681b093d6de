/*
 * Builds Plugin objects for the two sources of a plugin APK, both resolved inside the app's
 * private plugins directory. A downloaded file is taken as it is. An asset bundled in the host APK
 * is first copied out to that directory. The file names come from PluginManagerUtils.
 */
package com.miui.zeus.pluginmanager;

import android.content.Context;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.file.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Where plugin APKs live: one private "plugins" folder of the host app.
 */
final class Plugins {

    private Plugins() {
    }

    static final class Factory {

        private Factory() {
        }

        private static File getPluginDir() {
            // getDir creates the directory when it is absent, so callers never create it
            // themselves.
            return AppContext.getContext().getDir("plugins", Context.MODE_PRIVATE);
        }

        static Plugin createDownloadPlugin(String pluginName) {
            // Only builds the object; whether the file exists is checked later by Plugin.load.
            return new Plugin(new File(getPluginDir(), PluginManagerUtils.getDownloadApkPath(pluginName)).getPath());
        }

        /**
         * Copies the host's bundled asset out when it is missing or the host app version changed;
         * null when the host has no such asset.
         */
        static Plugin createAssetPlugin(String pluginName) {
            String assetName = PluginManagerUtils.getAssetApkPath(pluginName);
            String path = new File(getPluginDir(), assetName).getPath();
            // The copy is also refreshed after a host upgrade, because the bundled asset may
            // differ while the old copy still exists.
            if (!FileUtils.exists(path) || PluginManagerUtils.isHostAppVersionChanged()) {
                Context context = AppContext.getContext();
                try {
                    InputStream in = context.getAssets().open(assetName);
                    if (!FileUtils.writeToFile(in, path)) {
                        // writeToFile has already closed the asset stream on both outcomes.
                        return null;
                    }
                } catch (Exception e) {
                    Logger.exception("Plugins", "Open asset " + assetName + " exception", e);
                    return null;
                }
                // Recorded only after a successful copy; both failure paths return earlier, so an
                // interrupted copy is tried again on the next call.
                PluginManagerUtils.setHostAppVersion(AppUtils.getVersionCode(context));
            }
            return new Plugin(path);
        }
    }
}
