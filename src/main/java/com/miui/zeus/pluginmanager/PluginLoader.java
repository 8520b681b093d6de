/*
 * A single-method lookup from updater info to a Plugin; implementations may throw the interruption
 * and execution exceptions of waiting on concurrent work.
 */
package com.miui.zeus.pluginmanager;

import java.util.concurrent.ExecutionException;

/**
 * Gets a plugin by the name in its PluginUpdaterInfo.
 */
public interface PluginLoader {

    Plugin loadPlugin(PluginUpdaterInfo updaterInfo) throws InterruptedException, ExecutionException;
}
