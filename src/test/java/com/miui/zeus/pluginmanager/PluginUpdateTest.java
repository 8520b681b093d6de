/*
 * Tests the update path against the stub UpdateServer. It covers a first load that downloads, an
 * update after a load that replaces the APK for the next load, downloads rejected by key,
 * launcher, version or md5, and the gates on update checks. The private update helper runs a
 * PluginDownloadTask on the test thread. loadPlugin and checkForUpdate queue their work, and drain
 * waits for it.
 */
package com.miui.zeus.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.zeus.utils.Md5Utils;
import com.miui.zeus.utils.PreferenceStore;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.Version;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import plugin.StubPlugin;

public class PluginUpdateTest extends PluginTestBase {

    @Test
    public void firstLoadDownloadsInstallsAndInitializes() throws Exception {
        serve("stub-1.0.0.apk");
        // With updates disabled, a load with nothing installed gives null and the server sees no
        // request.
        PluginManager.getInstance().updateEnabled = false;
        assertNull(PluginManager.getInstance().loadPlugin(info("stub", false)));
        assertNull(server.lastParams);
        PluginManager.getInstance().updateEnabled = true;
        // Once enabled, the same load downloads the only served APK, 1.0.0, and returns it
        // initialized, with the installed bytes equal to the served file.
        Plugin plugin = PluginManager.getInstance().loadPlugin(info("stub", false));
        assertEquals("1.0.0", plugin.getVersion().toString());
        assertEquals(plugin.getApkPath(), ((StubPlugin) plugin.getEntry()).apkPath);
        assertEquals(md5("stub-1.0.0.apk"), Md5Utils.getFileMd5(new File(plugin.getApkPath())));
    }

    @Test
    public void updateAfterLoadInstallsNewerApkForTheNextLoad() throws Exception {
        File apk = install("stub-1.0.0.apk", "stub");
        serve("stub-1.1.0.apk");
        // The load returns the installed 1.0.0; the update to 1.1.0 runs afterwards in the
        // background, hence drain.
        assertEquals("1.0.0", PluginManager.getInstance().loadPlugin(info("stub", false)).getVersion().toString());
        drain();
        assertEquals(md5("stub-1.1.0.apk"), Md5Utils.getFileMd5(apk));
        // No "<apk>.tmp" file is left behind after the install.
        assertFalse(new File(apk + ".tmp").exists());
        Map<String, String> params = server.lastParams;
        assertEquals("stub", params.get("pln"));
        assertEquals("1.0.0", params.get("plv"));
        assertEquals("key", params.get("appKey"));
        // 32 characters, the length of a hex MD5 digest.
        assertEquals(32, params.get("sign").length());
        for (String key : new String[] {"apiLevel", "pn", "v", "sv", "jav"}) {
            assertNotNull(key, params.get(key));
        }
        JSONObject clientInfo = new JSONObject(params.get("clientInfo"));
        assertEquals(4, clientInfo.length());
        assertEquals("1.0.0", clientInfo.getJSONObject("context").getString("plv"));

        // resetHost drops the cached 1.0.0 plugin and forgetParsedApks drops the old parse of the
        // same path, so this load reads 1.1.0.
        resetHost();
        forgetParsedApks();
        assertEquals("1.1.0", PluginManager.getInstance().loadPlugin(info("stub", false)).getVersion().toString());
    }

    @Test
    public void rejectedDownloadsLeaveTheInstalledApkAlone() throws Exception {
        File apk = install("stub-2.0.0.apk", "stub");
        Plugin current = Plugins.Factory.createDownloadPlugin("stub");
        current.load();
        // A wrong key, the nolauncher build, and a valid 1.1.0 that is older than the installed
        // 2.0.0.
        String[] rejected = {"badkey/stub-1.1.0.apk", "nolauncher/stub-1.1.0.apk", "stub-1.1.0.apk"};
        for (String served : rejected) {
            serve(served);
            // All three are served under the same name and land on the same download path, so the
            // cached parse is dropped on each round.
            forgetParsedApks();
            // With no current plugin no version is compared; 1.1.0 is older than the installed 2.0.0.
            update(info("stub", false), served.startsWith("stub") ? current : null);
            assertEquals(served, md5("stub-2.0.0.apk"), Md5Utils.getFileMd5(apk));
            assertFalse(new File(apk + ".tmp").exists());
        }
        // Answers like /update but with md5 "0", so the download itself succeeds and only the
        // checksum comparison can reject it.
        server.http.createContext("/wrong-md5", exchange -> {
            byte[] body = ("{\"url\":\"" + server.getAddress() + "/apk/stub-1.1.0.apk\",\"v\":\"1.1.0\",\"md5\":\"0\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        requestUrl = server.getAddress() + "/wrong-md5";
        update(info("stub", false), null);
        assertEquals(md5("stub-2.0.0.apk"), Md5Utils.getFileMd5(apk));
    }

    @Test
    public void checksObeyBackoffIntervalDebugModeAndNetwork() throws Exception {
        serve("stub-1.1.0.apk");
        // Kept for the checkForUpdate calls below.
        PluginUpdaterInfo info = info("stub", false).setLoadedVersion(new Version(1, 0, 0));
        requestUrl = server.getAddress() + "/missing";
        // /missing has no handler, so the request fails. The failure stores a time between 11 h 40
        // min and 12 h before now, as the next lines check.
        update(info("stub", false), null);
        long waited = System.currentTimeMillis() - new PreferenceStore("plugin_updater").getLong("stub", 0);
        assertTrue(waited >= 11 * TimeUtils.HOUR + 40 * TimeUtils.MINUTE && waited < 12 * TimeUtils.HOUR);

        // Right after that failure, this check sends no request.
        PluginManager.getInstance().checkForUpdate(info, null);
        drain();
        assertNull(server.lastParams);
        // Marking the app debuggable lets the very same check through.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PluginManager.getInstance().checkForUpdate(info, null);
        drain();
        assertNotNull(server.lastParams);

        // Cleared so the next two checks can be seen to send nothing.
        server.lastParams = null;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // First a mobile network with background data restricted, then no active network at all;
        // neither check reaches the server.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        PluginManager.getInstance().checkForUpdate(info, null);
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        shadowOf(cm).setActiveNetworkInfo(null);
        PluginManager.getInstance().checkForUpdate(info, null);
        assertNull(PluginManager.getInstance().loadPlugin(info("other", false)));
        drain();
        assertNull(server.lastParams);
    }

    private void update(PluginUpdaterInfo info, Plugin current) {
        // Every direct update reports a loaded version of 1.0.0, whatever current is.
        info.setLoadedVersion(new Version(1, 0, 0));
        // Run on the test thread, so the results can be checked without drain.
        PluginManager.getInstance().new PluginDownloadTask(info, current).run();
    }

    private static String md5(String apk) {
        return Md5Utils.getFileMd5(new File(APKS, apk));
    }
}
