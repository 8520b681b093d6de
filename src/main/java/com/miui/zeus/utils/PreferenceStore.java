/*
 * Wraps one named private SharedPreferences file holding int, long and string values. The file is
 * looked up through AppContext on every call rather than held. A store can therefore be created,
 * even in a static field, before AppContext.init, but every get or put needs init to have run.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences of one name, fetched from AppContext on each use.
 */
public final class PreferenceStore {

    private final String name;

    public PreferenceStore(String name) {
        this.name = name;
    }

    private SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // commit writes to disk before returning, so a value put just before the process dies is
        // kept, and the calling thread blocks meanwhile.
        getPreferences().edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }
}
