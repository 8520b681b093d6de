/*
 * Plays a host app by calling loadPlugin twice with one PluginUpdaterInfo built from system
 * properties, then prints each result. name defaults to "stub", and url and signature are null
 * when unset. Boolean.getBoolean makes useAsset true only when the property is "true" in any case.
 * A PluginLoadException is printed rather than failing the run, and the loop still goes on to the
 * second load.
 */
package example;

import com.miui.zeus.pluginmanager.Plugin;
import com.miui.zeus.pluginmanager.PluginLoadException;
import com.miui.zeus.pluginmanager.PluginManager;
import com.miui.zeus.pluginmanager.PluginUpdaterInfo;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app: loads one plugin twice and prints what came back. See "Run the example" in
 * README.md for the system properties url, name, signature and useAsset.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void loadPluginTwice() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        PluginUpdaterInfo info = new PluginUpdaterInfo(System.getProperty("name", "stub"),
                new Version(1, 0, 0), new Version(1, 9, 0), System.getProperty("url"), "example-key",
                "example-secret", System.getProperty("signature"), Boolean.getBoolean("useAsset"));
        for (int i = 1; i <= 2; i++) {
            try {
                Plugin plugin = PluginManager.getInstance().loadPlugin(info);
                // A null result prints as "null"; the entry is printed through its own toString.
                System.out.println("Load " + i + ": " + (plugin == null ? "null" : "version " + plugin.getVersion()
                        + ", apk " + plugin.getApkPath() + ", id " + plugin.getPluginId()
                        + ", entry " + plugin.getEntry()));
            } catch (PluginLoadException e) {
                System.out.println("Load " + i + ": " + e);
            }
        }
    }
}
