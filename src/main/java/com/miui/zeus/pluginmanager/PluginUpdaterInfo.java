/*
 * Describes one plugin to load and keep updated: its name, the host version range, the update
 * endpoint and its credentials, the expected APK signature and whether a bundled asset APK is
 * used. Every field is fixed at construction except loadedVersion, which loaders set once they
 * know which APK is in use and which update requests then report.
 */
package com.miui.zeus.pluginmanager;

import com.miui.zeus.utils.Version;

public final class PluginUpdaterInfo {

    private final String pluginName;
    private final Version minHostVersion;
    private final Version maxHostVersion;
    private final String requestUrl;
    private final String appKey;
    private final String appSecret;

    private final String signature;
    
    /**
     * True makes PluginManager compare the bundled and downloaded APKs; false tries only the
     * downloaded APK, fetching it if needed.
     */
    private final boolean useAsset;
    
    /**
     * Null until a loader sets it; PluginLoadTask sets 0.0.0 before downloading when no usable
     * local APK exists.
     */
    private Version loadedVersion;

    public PluginUpdaterInfo(String pluginName, Version minHostVersion,
            Version maxHostVersion, String requestUrl, String appKey,
            String appSecret, String signature, boolean useAsset) {
        this.pluginName = pluginName;
        this.minHostVersion = minHostVersion;
        this.maxHostVersion = maxHostVersion;
        this.requestUrl = requestUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.signature = signature;
        this.useAsset = useAsset;
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public PluginUpdaterInfo setLoadedVersion(Version loadedVersion) {
        this.loadedVersion = loadedVersion;
        return this;
    }

    public String getPluginName() {
        return pluginName;
    }

    public Version getMinHostVersion() {
        return minHostVersion;
    }

    public Version getMaxHostVersion() {
        return maxHostVersion;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public Version getLoadedVersion() {
        return loadedVersion;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isUseAsset() {
        return useAsset;
    }
}
