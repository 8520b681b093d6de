/*
 * Assembles the clientInfo string sent with each update request: a JSON object whose device, user
 * and application sections come from ClientInfoUtils, and whose context section holds the plugin
 * name, loaded version and host version bounds. A failed put is logged and the partly built object
 * is still returned as a string.
 */
package com.miui.zeus.pluginmanager;

import android.content.Context;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.info.ClientInfoUtils;

import org.json.JSONObject;

final class PluginUpdaterClientInfo {

    private PluginUpdaterInfo info;
    private Context context;

    public PluginUpdaterClientInfo(Context context,
            PluginUpdaterInfo updaterInfo) {
        this.context = context;
        this.info = updaterInfo;
    }

    private JSONObject getDeviceInfo() {
        return ClientInfoUtils.buildDeviceInfo(context);
    }

    private JSONObject getUserInfo() {
        return ClientInfoUtils.buildUserInfo(context);
    }

    private JSONObject getApplicationInfo() {
        return ClientInfoUtils.buildApplicationInfo(context);
    }

    private JSONObject buildCommonApplicationInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("pln", info.getPluginName());
            // Version objects are put as they are, so JSONObject writes them with toString; a null
            // loaded version leaves the key out.
            json.put("plv", info.getLoadedVersion());
            json.put("sv", info.getMinHostVersion());
            json.put("jav", info.getMaxHostVersion());
        } catch (Exception e) {
            Logger.exception("PluginUpdaterClientInfo",
                    "buildCommonApplicationInfo exception", e);
        }
        return json;
    }

    public String buildClientInfo() {
        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo.put("deviceInfo", getDeviceInfo());
            clientInfo.put("userInfo", getUserInfo());
            clientInfo.put("applicationInfo", getApplicationInfo());
            clientInfo.put("context", buildCommonApplicationInfo());
        } catch (Exception e) {
            Logger.exception("PluginUpdaterClientInfo", "clientInfo exception", e);
        }
        return clientInfo.toString();
    }
}
