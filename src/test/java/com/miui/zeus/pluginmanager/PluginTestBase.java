/*
 * Shared setup for the plugin tests. Each test starts with the Robolectric application as
 * AppContext and with PluginManager's static instance, receiverRegistered and forceUpdate reset by
 * reflection. Each test ends by waiting on ThreadPool.EXECUTOR and stopping any update server.
 * Helpers build PluginUpdaterInfo for a 1.0.0–1.9.0 host. They also copy built APKs from
 * target/apks either to a plugin's download path or into a folder served by UpdateServer.
 */
package com.miui.zeus.pluginmanager;

import android.content.Context;

import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.ThreadPool;
import com.miui.zeus.utils.Version;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ApkAssetsCache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import server.UpdateServer;

/**
 * A fresh host app and PluginManager per test; the APKs come from stubs/plugin/make-apks.sh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    /**
     * Made absolute so that copies do not depend on how later paths are resolved.
     */
    static final File APKS = new File("target/apks").getAbsoluteFile();

    Context context;
    /**
     * Until serve runs, update requests go to port 1 on the loopback address.
     */
    String requestUrl = "http://127.0.0.1:1/update";
    UpdateServer server;

    @Before
    public void resetHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        for (String name : new String[] {"instance", "receiverRegistered", "forceUpdate"}) {
            Field field = PluginManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields, so the target is null; a primitive boolean field cannot be set to
            // null (Field.set would throw), hence false.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    @After
    public void drainBackgroundTasks() throws Exception {
        // Drains first, so that a background download started by the test does not hit a server
        // that is already stopped.
        drain();
        if (server != null) {
            server.stop();
        }
    }

    static void drain() throws Exception {
        // Submits an empty task and waits for it; the tests treat its completion as meaning
        // earlier background work has finished.
        ThreadPool.EXECUTOR.submit(() -> { }).get();
    }

    /** Starts the stub update server on a folder of the given built APKs. */
    void serve(String... apks) throws Exception {
        if (server != null) {
            server.stop();
        }
        // A new folder on each call, so APKs from an earlier serve are never offered.
        File folder = Files.createTempDirectory("apks").toFile();
        for (String apk : apks) {
            File source = new File(APKS, apk);
            // Only the file name is kept, so "badkey/stub-1.1.0.apk" is served as
            // "stub-1.1.0.apk".
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath());
        }
        // Port 0 lets the system pick a free port, and requestUrl is then taken from the port
        // actually bound.
        server = new UpdateServer(0, folder);
        requestUrl = server.getAddress() + "/update";
    }

    static String signature() throws Exception {
        // trim drops the trailing newline of the key file.
        return new String(Files.readAllBytes(new File("target/keys/good.md5").toPath())).trim();
    }

    PluginUpdaterInfo info(String name, boolean useAsset) throws Exception {
        return new PluginUpdaterInfo(name, new Version(1, 0, 0), new Version(1, 9, 0), requestUrl,
                "key", "secret", signature(), useAsset);
    }

    /**
     * Robolectric keeps each APK it parsed, by path, for the whole run; a path that gets another
     * APK within a test must be forgotten.
     */
    static void forgetParsedApks() throws Exception {
        Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Copies a built APK to the plugin's download path. */
    File install(String apk, String name) throws Exception {
        // The path comes from a download plugin of that name, so the tests and PluginManager use
        // the same location.
        File target = new File(Plugins.Factory.createDownloadPlugin(name).getApkPath());
        target.getParentFile().mkdirs();
        Files.copy(new File(APKS, apk).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The path now holds different bytes, so Robolectric's earlier parse of it must be
        // dropped.
        forgetParsedApks();
        return target;
    }
}
