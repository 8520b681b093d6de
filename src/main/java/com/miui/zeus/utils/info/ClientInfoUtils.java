/*
 * Builds three small JSON objects: the device build, the default locale and the host package, as
 * sections of a request's client info. Each builder returns its object even if a put fails,
 * keeping any fields added before the failure. Only buildApplicationInfo reads the context.
 */
package com.miui.zeus.utils.info;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.app.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device, user and application sections of a request's client info.
 */
public final class ClientInfoUtils {

    private ClientInfoUtils() {
    }

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            // A null value makes JSONObject.put remove the key rather than store null.
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            // SDK_INT is stored as a number, the other fields as strings.
            json.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Logger.exception("ClientInfoUtils", "buildDeviceInfo exception", e);
        }
        return json;
    }

    public static JSONObject buildUserInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("language", Locale.getDefault().getLanguage());
            // getCountry returns an empty string for a language-only locale, so country can be
            // empty.
            json.put("country", Locale.getDefault().getCountry());
        } catch (JSONException e) {
            Logger.exception("ClientInfoUtils", "buildUserInfo exception", e);
        }
        return json;
    }

    public static JSONObject buildApplicationInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", context.getPackageName());
            // AppUtils gives -1 when the version code can't be read, and that value is sent
            // unchanged.
            json.put("versionCode", AppUtils.getVersionCode(context));
        } catch (JSONException e) {
            Logger.exception("ClientInfoUtils", "buildApplicationInfo exception", e);
        }
        return json;
    }
}
