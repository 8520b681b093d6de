/*
 * One plugin APK file, turned into a usable entry point in two steps. load accepts the file only
 * when it yields a valid version and a launcher class name, and caches both through
 * PluginManagerUtils under the plugin id. getEntry then creates that launcher through a dex class
 * loader, and returns null until a load has succeeded. The cache is keyed by the id taken from the
 * file name, together with the file's last-modified time.
 */
package com.miui.zeus.pluginmanager;

import android.text.TextUtils;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.plugin.api.PluginEntry;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.Version;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * A plugin APK on disk. load reads its version and Launcher; getEntry creates the Launcher class.
 */
public final class Plugin {

    private final String apkPath;
    private final String pluginId;
    /**
     * Starts as an invalid version built from null, so getVersion never returns null, even before
     * load or when the file is missing.
     */
    private Version version = new Version(null);
    private String launcher;
    private boolean loaded;
    private PluginEntry entry;

    Plugin(String apkPath) {
        this.apkPath = apkPath;
        String name = new File(apkPath).getName();
        // Only a trailing .apk is cut off, e.g. /data/plugins/stub-1.0.0.apk gives stub-1.0.0; any
        // other name is kept whole.
        pluginId = name.endsWith(".apk") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Uses the version and Launcher stored for this plugin while the file's last-modified time is
     * unchanged, else reads them from the APK and stores them.
     */
    public void load() {
        // Cleared first so a failed reload, including a vanished file, reports not loaded; the
        // early return below keeps the previous version and launcher values.
        loaded = false;
        File file = new File(apkPath);
        if (!file.exists()) {
            Logger.info("Plugin", "No plugin apk at " + apkPath);
            return;
        }
        long lastModified = file.lastModified();
        // An unchanged timestamp stands for the same APK as last time, so the stored values are
        // used instead of parsing the archive again.
        if (lastModified == PluginManagerUtils.getLastModifiedTime(pluginId)) {
            version = new Version(PluginManagerUtils.getPluginVersion(pluginId));
            launcher = PluginManagerUtils.getPluginLauncher(pluginId);
        } else {
            version = PluginManagerUtils.getApkVersion(apkPath);
            launcher = PluginManagerUtils.parseLauncherFromApk(apkPath);
            // Only a complete result is cached with its timestamp; an APK lacking a valid version
            // or launcher gets no new timestamp and is parsed again on every load.
            if (version.isValid() && !TextUtils.isEmpty(launcher)) {
                PluginManagerUtils.setPluginVersion(pluginId, version.toString());
                PluginManagerUtils.setPluginLauncher(pluginId, launcher);
                PluginManagerUtils.setLastModifiedTime(pluginId, lastModified);
            }
        }
        // The same test covers both branches, so a cached entry holding an empty launcher still
        // fails.
        loaded = version.isValid() && !TextUtils.isEmpty(launcher);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getApkPath() {
        return apkPath;
    }

    public Version getVersion() {
        return version;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Creates the Launcher class once, through a class loader over the APK whose parent is the
     * app's class loader; null on failure.
     */
    public synchronized PluginEntry getEntry() {
        // Created once and reused; a failed attempt leaves entry null so the next call tries
        // again, and synchronized keeps two threads from creating two instances.
        if (entry == null && loaded) {
            try {
                // No optimized directory or library path is given. The app's class loader is the
                // parent, so classes the host already has, such as PluginEntry, resolve to the
                // host's copies and the cast below can succeed.
                ClassLoader loader = new DexClassLoader(apkPath, null, null,
                        AppContext.getContext().getClassLoader());
                // Needs an accessible no-argument constructor; a class that does not implement
                // PluginEntry fails the cast and is logged like any other failure.
                entry = (PluginEntry) loader.loadClass(launcher).newInstance();
            } catch (Exception e) {
                Logger.exception("Plugin", "Create Launcher " + launcher + " exception", e);
            }
        }
        return entry;
    }

    @Override
    public String toString() {
        return "Plugin{" + pluginId + ", " + version + ", loaded=" + loaded + "}";
    }
}
