package plugin;

import android.content.Context;

import com.miui.zeus.plugin.api.PluginEntry;

/**
 * Stand-in plugin: the Launcher class of the stub APKs. It records what initialize got.
 */
public class StubPlugin implements PluginEntry {

    public Context context;
    public String apkPath;

    @Override
    public void initialize(Context context, String apkPath) {
        this.context = context;
        this.apkPath = apkPath;
    }

    @Override
    public String toString() {
        return "StubPlugin{context=" + context + ", apkPath=" + apkPath + "}";
    }
}
