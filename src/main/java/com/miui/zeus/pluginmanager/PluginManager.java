/*
 * Singleton that resolves a plugin name to a loaded, initialized Plugin and keeps it current in
 * the background. loadPlugin returns a cached plugin if there is one. Otherwise it runs
 * PluginLoadTask and waits for it for download-only plugins, or picks the newer compatible of the
 * bundled and downloaded APKs for asset plugins. Initialized plugins are cached in a concurrent
 * map, and a per-plugin last check time in preferences limits checkForUpdate to once every 12
 * hours. PluginDownloadTask queries the update server, downloads to a temporary file, verifies it
 * and moves it over the download path, so only a later uncached load picks it up.
 */
package com.miui.zeus.pluginmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.monitor.crash.CrashMonitor;
import com.miui.zeus.plugin.api.PluginEntry;
import com.miui.zeus.pluginmanager.PluginUpdateRequest.PluginUpdateResponse;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.Md5Utils;
import com.miui.zeus.utils.NetworkPolicy;
import com.miui.zeus.utils.PreferenceStore;
import com.miui.zeus.utils.ThreadPool;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.http.HttpResponse;
import com.miui.zeus.utils.http.HttpUtils;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.security.SignatureUtils;
import com.miui.zeus.utils.task.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public final class PluginManager implements PluginLoader {

    /**
     * Minimum time between successful checks of one plugin; with the 20-minute retry, the backoff
     * below comes to 11 h 40 min, e.g. a failure at 10:00 stores 22:20 of the day before, which
     * expires at 10:20.
     */
    private static final long checkIntervalMillis = 12 * TimeUtils.HOUR;
    private static final long retryIntervalMillis = 20 * TimeUtils.MINUTE;
    // Stored as "now - backoff" after a failure so the next check happens after retryIntervalMillis.
    private static final long failureBackoffMillis = checkIntervalMillis - retryIntervalMillis;
    /**
     * Used as both the connect and the read timeout of the APK download connection.
     */
    private static final int timeoutMillis = 20 * TimeUtils.SECOND;

    /**
     * One shared receiver instance; receiverRegistered makes registerScreenReceiver register it at
     * most once per process.
     */
    private static final BroadcastReceiver screenReceiver = new PluginActionReceiver();
    /**
     * volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
     */
    private static volatile PluginManager instance;
    /**
     * Set by PluginDownloadTask from each update response that has a URL, and read by
     * PluginActionReceiver.
     */
    static boolean forceUpdate = false;

    /**
     * Only PluginDownloadTask calls registerScreenReceiver, and execute serializes those runs with
     * a class lock.
     */
    private static boolean receiverRegistered;

    /**
     * Holds only plugins whose entry initialized without error; loadPlugin consults it first, so a
     * cached plugin is not reloaded in this process.
     */
    private Map<String, Plugin> plugins = new ConcurrentHashMap<String, Plugin>();
    Context context;

    /**
     * When false, PluginLoadTask won't download and no update check is scheduled after a load.
     */
    boolean updateEnabled = true;

    /**
     * Keyed by plugin name; values are last-check timestamps in milliseconds.
     */
    private PreferenceStore preferences;

    private PluginManager() {
        context = AppContext.getContext();
        preferences = new PreferenceStore("plugin_updater");
    }

    public static PluginManager getInstance() {
        if (instance != null) return instance;
        synchronized (PluginManager.class) {
            if (instance == null) {
                instance = new PluginManager();
            }
        }
        return instance;
    }

    private void recordPluginLoad(String pluginId) {
        if (!TextUtils.isEmpty(pluginId)) {
            CrashMonitor.getInstance().recordPlugin(pluginId);
        }
    }

    private void saveLastCheckTime(String pluginName, long lastCheckTime) {
        preferences.putLong(pluginName, lastCheckTime);
    }

    /**
     * The plugin is cached only when it exposes an entry and initialize returns normally, yet the
     * crash monitor learns its id even without an entry; exceptions are logged and leave the
     * plugin uncached.
     */
    void initPlugin(String pluginName, Plugin plugin) {
        try {
            PluginEntry entry = plugin.getEntry();
            if (entry != null) {
                entry.initialize(context, plugin.getApkPath());
                plugins.put(pluginName, plugin);
            }
            recordPluginLoad(plugin.getPluginId());
        } catch (Exception e) {
            Logger.exception("PluginManager", "initPlugin exception:", e);
        }
    }

    /**
     * Returns true after scheduling an update check when the crash monitor counts more than 20
     * crashes, e.g. 21; callers then return null instead of the plugin. A successful download and
     * move clears the count.
     */
    private boolean handleCrashLimit(PluginUpdaterInfo updaterInfo, Plugin plugin) {
        if (plugin != null && updaterInfo != null
                && CrashMonitor.getInstance().getCrashCount() > 20) {
            checkForUpdate(updaterInfo, plugin);
            Logger.error("PluginManager", "Current crash num is more than max crash num.");
            return true;
        }
        return false;
    }

    private long getLastCheckTime(String plId) {
        return preferences.getLong(plId, 0L);
    }

    /**
     * Returns without scheduling when policy restricts the network or none is available, or when,
     * outside debug mode, the stored check time is less than 12 hours old; otherwise queues a
     * PluginDownloadTask on the shared pool. updaterInfo must not be null.
     */
    final void checkForUpdate(PluginUpdaterInfo updaterInfo, Plugin plugin) {
        if (NetworkPolicy.isNetworkRestricted(context, "PluginManager")) {
            Logger.warn("PluginManager", "Shouldn't access network, skip");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.info("PluginManager", "Network not accessible");
            return;
        }

        // A name never checked reads 0, which counts as expired; a check at 08:00 blocks new
        // download tasks until 20:00.
        long lastCheckTime = getLastCheckTime(updaterInfo.getPluginName());
        Logger.info("PluginManager", "Last check time is " + TimeUtils.formatTime(lastCheckTime));
        if (!TimeUtils.isExpired(lastCheckTime, checkIntervalMillis) && !AppContext.isDebugMode()) {
            Logger.warn("PluginManager", "Not expired, skip");
            return;
        }

        ThreadPool.EXECUTOR.execute(new PluginDownloadTask(updaterInfo, plugin));
    }

    /**
     * Stamping the current time makes checkForUpdate skip this plugin for the next 12 hours.
     */
    final void markCheckTime(String pluginName) {
        saveLastCheckTime(pluginName, System.currentTimeMillis());
    }

    private static void registerScreenReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter itFilter = new IntentFilter();
            itFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            itFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Broadcasts arrive on the same AppContext handler that the receiver posts its exit
            // tasks to.
            AppContext.getContext().registerReceiver(screenReceiver, itFilter, null, AppContext.getHandler());
        }
    }

    /**
     * Synchronized, so loads of any plugins run one at a time and the download path blocks the
     * caller until PluginLoadTask ends. Returns null on a null info, an empty name, a crash-limit
     * hit or a failed load; PluginLoadException from the asset path and InterruptedException or
     * ExecutionException from get() reach the caller.
     */
    @Override
    public synchronized Plugin loadPlugin(PluginUpdaterInfo updaterInfo) throws InterruptedException, ExecutionException {
        Plugin plugin = null;
        // The do/while(false) lets each failure break straight to the single return.
        do {
            if (updaterInfo == null) {
                Logger.error("PluginManager", "PluginUpdaterInfo name is null!");
                break;
            }

            final String pluginName = updaterInfo.getPluginName();
            if (TextUtils.isEmpty(pluginName)) {
                Logger.error("PluginManager", "Plugin name is empty!");
                break;
            }

            Logger.info("PluginManager", "Load plugin[" + pluginName + "] " + updaterInfo.getRequestUrl());
            // Both the asset and the downloaded APK versions must be compatible with this version.
            final Version sdkVersion = updaterInfo.getMinHostVersion();
            // A cached plugin skips loading entirely but still goes through the crash-limit check.
            if (plugins.containsKey(pluginName)) {
                plugin = plugins.get(pluginName);
                if (handleCrashLimit(updaterInfo, plugin)) {
                    plugin = null;
                } else {
                    recordPluginLoad(plugin.getPluginId());
                }
            } else {
                if (!updaterInfo.isUseAsset()) {
                    final long startTime = System.currentTimeMillis();
                    plugin = Plugins.Factory.createDownloadPlugin(pluginName);
                    AsyncTask<Void, Void, Boolean> loadPluginTask = new PluginLoadTask(this, plugin, updaterInfo, pluginName);
                    // get() holds this synchronized method until the background task returns;
                    // false discards the plugin.
                    boolean isSuccess = loadPluginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                    if (isSuccess) {
                        Logger.info("PluginManager", "Load download plugin success, cost time : " +
                                (System.currentTimeMillis() - startTime));
                    } else {
                        plugin = null;
                    }
                } else {
                    try {
                        // check asset Plugin firstly.
                        Plugin assetPlugin = Plugins.Factory.createAssetPlugin(pluginName);
                        if (assetPlugin == null) {
                            throw new PluginLoadException("Create Asset plugin[" + pluginName + "] failed");
                        }
                        assetPlugin.load();
                        if (!assetPlugin.isLoaded()) {
                            throw new PluginLoadException("Load Asset plugin[" + pluginName + "] failed");
                        }
                        Version assetVersion = assetPlugin.getVersion();
                        if (!assetVersion.isCompatibleWith(sdkVersion)) {
                            throw new PluginLoadException("Asset plugin[ " + pluginName + "][" + assetPlugin.getVersion() +
                                    "] isn't compatible with  Sdk[" + sdkVersion + "]");
                        }
                        // check download plugin secondly.
                        Plugin downloadPlugin = Plugins.Factory.createDownloadPlugin(pluginName);
                        downloadPlugin.load();
                        // Falls back to the asset APK unless the download loads, is compatible and
                        // is strictly newer; e.g. asset 1.2.0 and download 1.2.0 keeps the asset.
                        if (!downloadPlugin.isLoaded() || !downloadPlugin.getVersion().isCompatibleWith(sdkVersion) ||
                                !downloadPlugin.getVersion().isNewerThan(assetPlugin.getVersion())) {
                            downloadPlugin = assetPlugin;
                        }
                        plugin = downloadPlugin;
                        Log.i(Logger.formatTag("PluginManager"), "Use the plugin, its version : " + downloadPlugin.getVersion());
                        updaterInfo.setLoadedVersion(downloadPlugin.getVersion());
                        // The break skips initPlugin and the update check below; handleCrashLimit
                        // has already scheduled one.
                        if (handleCrashLimit(updaterInfo, downloadPlugin)) {
                            plugin = null;
                            break;
                        }
                        initPlugin(pluginName, downloadPlugin);
                    } catch (PluginLoadException e) {
                        // Asset load failures are logged and rethrown to the caller, while other
                        // exceptions are only logged.
                        Logger.exception("PluginManager", "Load plugin[" + pluginName + "] exception", e);
                        throw e;
                    } catch (Exception e) {
                        Logger.exception("PluginManager", "Load plugin[" + pluginName + "] exception", e);
                    }
                    // Runs even if initPlugin failed, because plugin was assigned before it.
                    if (updateEnabled && plugin != null) {
                        checkForUpdate(updaterInfo, plugin);
                    }
                }
            }
        } while (false);
        return plugin;
    }

    /**
     * Inner class so it can use the enclosing manager's context and preferences and set
     * forceUpdate.
     */
    class PluginDownloadTask extends SafeRunnable {

        private PluginUpdaterInfo info;
        private String pluginName;
        private Plugin currentPlugin;

        public PluginDownloadTask(PluginUpdaterInfo updaterInfo,
                Plugin plugin) {
            super("PluginManager",
                    "Download the plugin[" + updaterInfo.getPluginName() + "] exception");
            info = updaterInfo;
            pluginName = updaterInfo.getPluginName();
            currentPlugin = plugin;
        }

        @Override
        protected void execute() throws IOException {
            // The class lock serializes every download task across all plugins, so no two tasks
            // write the same temporary file at once.
            synchronized (PluginDownloadTask.class) {
                updatePlugin();
            }
        }

        private void updatePlugin() throws IOException {
            Log.i(Logger.formatTag("PluginManager"), "Update plugin: " + pluginName + ", currentPlugin: " + currentPlugin);
            PluginUpdateRequest updateRequest = new PluginUpdateRequest(info);
            HttpResponse<PluginUpdateResponse> response = updateRequest.requestUpdate();
            Log.i(Logger.formatTag("PluginManager"), "response: " + response);
            // A failed request backdates the stored time by 11 h 40 min, so checkForUpdate retries
            // after 20 minutes instead of 12 hours.
            if (!response.isSuccessful()) {
                Logger.warn("PluginManager", "response error");
                saveLastCheckTime(info.getPluginName(), System.currentTimeMillis() - failureBackoffMillis);
                return;
            }
            // A successful response restarts the 12-hour interval even when no plugin is offered.
            markCheckTime(info.getPluginName());

            PluginUpdateResponse updateResponse = response.getResult();
            if (updateResponse == null) {
                Logger.info("PluginManager", "No remote plugin");
            } else if (TextUtils.isEmpty(updateResponse.url)) {
                Log.i(Logger.formatTag("PluginManager"), "No remote plugin url");
            } else {
                // Only responses with a URL change forceUpdate.
                forceUpdate = updateResponse.forceUpdate;
                Logger.info("PluginManager", "url : " + updateResponse.url);
                HttpURLConnection connection = HttpUtils.openConnection(updateResponse.url, null);

                if (connection == null) {
                    Logger.error("PluginManager", "Http connection couldn't be established");
                } else {
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                    // The target is the path a download plugin for this name loads from; the APK
                    // first goes to a .tmp sibling so a partial download never replaces it.
                    String targetPath = Plugins.Factory.createDownloadPlugin(pluginName).getApkPath();
                    String tmpPath = targetPath + ".tmp";
                    try {
                        if (!FileUtils.writeToFile(connection.getInputStream(), tmpPath)) {
                            Logger.error("PluginManager", "Download plugin[" + pluginName + "] failed");
                            // The backoff applies only when connected; without a connection the
                            // time stored by markCheckTime above stays, so the retry waits 12
                            // hours.
                            if (NetworkUtils.isNetworkConnected(context)) {
                                saveLastCheckTime(info.getPluginName(),
                                        System.currentTimeMillis() - failureBackoffMillis);
                            }
                        } else {
                            // An empty md5 skips the checksum; the comparison ignores case.
                            if (!TextUtils.isEmpty(updateResponse.md5)) {
                                String actualMd5 = Md5Utils.getFileMd5(new File(tmpPath));
                                if (!updateResponse.md5.equalsIgnoreCase(actualMd5)) {
                                    Logger.error("PluginManager", "MD5 mismatched, expect: " +
                                            updateResponse.md5 + ", actual: " + actualMd5);
                                    // Returning here still runs the finally block, which deletes
                                    // the temporary file outside debug mode.
                                    return;
                                }
                            }

                            Version remoteVersion = PluginManagerUtils.getApkVersion(tmpPath);
                            // With no current plugin, as when PluginLoadTask downloads, any
                            // version is accepted; otherwise it must be valid and strictly newer.
                            if (currentPlugin == null) {
                                Logger.info("PluginManager", "Can't find local apk, using the update apk");
                            } else if (!remoteVersion.isValid()
                                    || !remoteVersion.isNewerThan(currentPlugin.getVersion())) {
                                Logger.error("PluginManager", "Lower version, download: " +
                                        remoteVersion + ", current: " + currentPlugin.getVersion());
                                return;
                            }

                            // An APK without a Launcher meta-data value is rejected.
                            String pluginLauncher = PluginManagerUtils.parseLauncherFromApk(tmpPath);
                            if (TextUtils.isEmpty(pluginLauncher)) {
                                Logger.error("PluginManager", "No Launcher, " + updateResponse.url);
                                return;
                            }
                            if (!SignatureUtils.verify(AppUtils.getApkSignature(context, tmpPath), info.getSignature())) {
                                Logger.error("PluginManager", "Verify signature failed");
                                return;
                            }
                            Log.i(Logger.formatTag("PluginManager"), "Verify signature success");
                            // The screen receiver is registered and the crash count reset only
                            // after the move succeeds.
                            if (FileUtils.move(tmpPath, targetPath)) {
                                registerScreenReceiver();
                                CrashMonitor.getInstance().clearCrashCount();
                                Log.i(Logger.formatTag("PluginManager"), "Use newer download plugin, version: " +
                                        remoteVersion + " at next time.");
                            } else {
                                Logger.error("PluginManager", "Move " + tmpPath + " -> " + targetPath + " failed!");
                            }
                        }
                    } finally {
                        // Debug mode keeps the temporary file for inspection.
                        if (!AppContext.isDebugMode()) {
                            FileUtils.delete(tmpPath);
                        }
                    }
                }
            }
        }
    }
}
