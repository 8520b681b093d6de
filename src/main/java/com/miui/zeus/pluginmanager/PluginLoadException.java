/*
 * An unchecked exception with only a message, so callers that load a plugin need not declare it.
 */
package com.miui.zeus.pluginmanager;

/**
 * Thrown to the caller when a bundled asset plugin can't be used.
 */
public class PluginLoadException extends RuntimeException {

    public PluginLoadException(String message) {
        super(message);
    }
}
