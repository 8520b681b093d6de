/*
 * Tests PluginManager.loadPlugin on the fresh host that PluginTestBase sets up before each test.
 * Bad input gives null, a downloaded APK is initialized and cached, and a wrongly signed one is
 * deleted. The asset copy is used unless the download is both compatible and newer, and an
 * unusable asset throws. The last test drives a download Plugin's load directly to show that
 * stored values are kept until the APK's modification time changes.
 */
package com.miui.zeus.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.miui.zeus.utils.Version;

import org.junit.Test;

import java.io.File;

import plugin.StubPlugin;

public class PluginLoadTest extends PluginTestBase {

    @Test
    public void badInputGivesNull() throws Exception {
        assertNull(PluginManager.getInstance().loadPlugin(null));
        // An empty name gives null too, not an exception.
        assertNull(PluginManager.getInstance().loadPlugin(info("", false)));
    }

    @Test
    public void downloadedPluginIsInitializedAndCached() throws Exception {
        File apk = install("stub-1.0.0.apk", "stub");
        // install has already copied the APK to the download path, so this load only has to read
        // and initialize it.
        Plugin plugin = PluginManager.getInstance().loadPlugin(info("stub", false));
        assertEquals("1.0.0", plugin.getVersion().toString());
        StubPlugin entry = (StubPlugin) plugin.getEntry();
        assertSame(context, entry.context);
        assertEquals(apk.getPath(), entry.apkPath);
        // The same info gives back the very same Plugin object, so the first load was cached.
        assertSame(plugin, PluginManager.getInstance().loadPlugin(info("stub", false)));
    }

    @Test
    public void wronglySignedApkIsDeleted() throws Exception {
        File apk = install("badkey/stub-1.1.0.apk", "stub");
        assertNull(PluginManager.getInstance().loadPlugin(info("stub", false)));
        // A failed signature check removes the installed file as well as refusing it.
        assertFalse(apk.exists());
    }

    @Test
    public void assetPluginIsCopiedOutAndUsed() throws Exception {
        // With useAsset true and nothing downloaded, the plugin id is "stub_asset", and its entry
        // was initialized with the plugin's own APK path.
        Plugin plugin = PluginManager.getInstance().loadPlugin(info("stub", true));
        assertEquals("stub_asset", plugin.getPluginId());
        assertEquals(plugin.getApkPath(), ((StubPlugin) plugin.getEntry()).apkPath);
    }

    @Test
    public void downloadedPluginWinsOverAssetOnlyWhenCompatibleAndNewer() throws Exception {
        // info accepts 1.0.0 through 1.9.0. So 2.0.0 loses as incompatible, 1.0.0 loses as not
        // newer than the asset, and only 1.1.0 wins.
        String[][] cases = {{"stub-1.0.0.apk", "stub_asset"}, {"stub-2.0.0.apk", "stub_asset"},
                {"stub-1.1.0.apk", "stub_download"}};
        for (String[] c : cases) {
            // Clears the PluginManager singleton, so the previous case's cached plugin is not
            // returned.
            resetHost();
            install(c[0], "stub");
            assertEquals(c[0], c[1], PluginManager.getInstance().loadPlugin(info("stub", true)).getPluginId());
        }
    }

    @Test
    public void unusableAssetThrows() throws Exception {
        // An asset load with no usable plugin throws PluginLoadException instead of returning
        // null.
        assertThrows(PluginLoadException.class, () -> PluginManager.getInstance().loadPlugin(info("none", true)));
        // A host range of 2.0.0 to 2.9.0 also leaves the asset unusable, so this throws as well.
        PluginUpdaterInfo newHost = new PluginUpdaterInfo("stub", new Version(2, 0, 0), new Version(2, 9, 0),
                requestUrl, "key", "secret", signature(), true);
        assertThrows(PluginLoadException.class, () -> PluginManager.getInstance().loadPlugin(newHost));
    }

    @Test
    public void loadReusesStoredValuesUntilTheApkChanges() throws Exception {
        File apk = install("stub-1.0.0.apk", "stub");
        // Built directly rather than through PluginManager, so each load() below works on this one
        // object.
        Plugin plugin = Plugins.Factory.createDownloadPlugin("stub");
        plugin.load();
        // Overwrites the stored version, and the next load keeps it because the APK is unchanged.
        PluginManagerUtils.setPluginVersion(plugin.getPluginId(), "1.5.0");
        plugin.load();
        assertEquals("1.5.0", plugin.getVersion().toString());
        // Moving the modification time back 5 s counts as a change, so the version is read from
        // the APK again.
        apk.setLastModified(apk.lastModified() - 5000);
        plugin.load();
        assertEquals("1.0.0", plugin.getVersion().toString());
    }
}
