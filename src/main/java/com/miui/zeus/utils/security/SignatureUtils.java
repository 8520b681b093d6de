/*
 * Compares hex digest strings, where case carries no meaning: AB12 matches ab12, while null
 * against null or empty against empty never matches.
 */
package com.miui.zeus.utils.security;

import android.text.TextUtils;

/**
 * Compares APK signatures.
 */
public final class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * Both non-empty and equal, case ignored.
     */
    public static boolean verify(String actual, String expected) {
        return !TextUtils.isEmpty(actual) && !TextUtils.isEmpty(expected) && actual.equalsIgnoreCase(expected);
    }
}
