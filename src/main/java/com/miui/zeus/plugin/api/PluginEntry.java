/*
 * The contract a plugin's launcher class fulfils; Plugin.getEntry creates it reflectively, and
 * initialize then receives a context and an APK path.
 */
package com.miui.zeus.plugin.api;

import android.content.Context;

/**
 * Implemented by the class that a plugin APK names in its "Launcher" meta-data.
 */
public interface PluginEntry {

    void initialize(Context context, String apkPath);
}
