/*
 * Static helpers that build per-plugin APK file names and keep per-plugin version, launcher and
 * last-modified time, plus the host app version code, in a dedicated preference store. They also
 * read an APK's launcher meta-data and version name from its package archive info.
 */
package com.miui.zeus.pluginmanager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.PreferenceStore;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.file.FileUtils;

class PluginManagerUtils {
	
	private final static PreferenceStore prefs = new PreferenceStore("zeus_pms");
    private static final String KEY_PLUGIN_VERSION = "plugin_version";
    private static final String KEY_PLUGIN_LAUNCHER = "plugin_launcher";
    private static final String KEY_LAST_MODIFIED_TIME = "last_modified_time";
    private static final String KEY_HOST_VERSION = "host_app_version";
        
    /**
     * Returns a bare file name, e.g. "video" gives "video_asset.apk".
     */
    public static String getAssetApkPath(String plid) {
        return plid + "_asset.apk";
    }
    public static String getDownloadApkPath(String plid) {
        return plid + "_download.apk";
    }
    
    /**
     * Prefixes a key with the plugin id, e.g. "a" and plugin_version give "a_plugin_version", so
     * each plugin keeps its own entries.
     */
    private static String buildPrefKey(String plid, String key) {
        return plid + "_" + key;
    }
    
    /**
     * The stored code is -1 when never set, so this reports a change on first use unless the
     * installed code is also -1.
     */
    public static boolean isHostAppVersionChanged() {
        final int oldVer = PluginManagerUtils.getHostAppVersion();
        final int curVer = AppUtils.getVersionCode(AppContext.getContext());
        return oldVer != curVer;
    }
    
    public static int getHostAppVersion() {
        return prefs.getInt(KEY_HOST_VERSION, -1);
    }
    
    public static void setHostAppVersion(int val) {
        prefs.putInt(KEY_HOST_VERSION, val);
    }
    
    /**
     * Setters ignore empty ids, and getters return a default for them: "" for version, null for
     * launcher, -1 for last-modified time.
     */
    public static void setPluginVersion(String plid, String val) {
        if (!TextUtils.isEmpty(plid)) {
            prefs.putString(buildPrefKey(plid, KEY_PLUGIN_VERSION), val);
        }
    }
    
    public static String getPluginVersion(String plid) {
        return TextUtils.isEmpty(plid) ? "" : prefs.getString(buildPrefKey(plid, KEY_PLUGIN_VERSION), "");
    }

    public static void setPluginLauncher(String plid, String val) {
        if (!TextUtils.isEmpty(plid)) {
            prefs.putString(buildPrefKey(plid, KEY_PLUGIN_LAUNCHER), val);
        }
    }

    public static String getPluginLauncher(String plid) {
        return !TextUtils.isEmpty(plid) ? prefs.getString(buildPrefKey(plid, KEY_PLUGIN_LAUNCHER), null) : null;
    }
    
    public static void setLastModifiedTime(String plid, long val) {
        if (!TextUtils.isEmpty(plid)) {
            prefs.putLong(buildPrefKey(plid, KEY_LAST_MODIFIED_TIME), val);
        }
    }

    public static long getLastModifiedTime(String plid) {
        return !TextUtils.isEmpty(plid) ? prefs.getLong(buildPrefKey(plid, KEY_LAST_MODIFIED_TIME), -1L) : -1L;
    }
    
    /**
     * Returns null when the file is absent, the archive can't be parsed or it has no Launcher
     * meta-data; a null package info or meta-data bundle throws inside the try and is logged.
     */
    public static String parseLauncherFromApk(String apkPath) {
        String launcher = null;
        if (FileUtils.exists(apkPath)) {
            try {
                final PackageManager pm = AppContext.getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
                launcher = info.applicationInfo.metaData.getString("Launcher"); 
            } catch (Exception e) {
                Logger.exception("PluginManagerUtils", "Parse Launcher of Plugin[" + apkPath + "] exception", e);
            }
        }
        return launcher;
    }
    
    /**
     * The version name goes to Version unchanged; PluginManager checks isValid before trusting the
     * result.
     */
    public static Version getApkVersion(String apkPath) {
        final String versionName = AppUtils.getApkVersionName(AppContext.getContext(), apkPath);
        return new Version(versionName);
    }
}
