/*
 * Holds three integers, with -1 in every slot marking an invalid version. Parsing accepts only
 * three dot-separated groups of one to nine digits. Comparison goes part by part, major first.
 * toString gives the numeric form, or -1.-1.-1 when the version is invalid.
 */
package com.miui.zeus.utils;

/**
 * A version "major.minor.patch"; a null or malformed string gives an invalid version.
 */
public final class Version {

    private final int[] parts = {-1, -1, -1};

    /**
     * No range check: any negative argument makes the version invalid.
     */
    public Version(int major, int minor, int patch) {
        parts[0] = major;
        parts[1] = minor;
        parts[2] = patch;
    }

    public Version(String version) {
        // At most nine digits keeps parseInt from overflowing. Leading zeros are accepted, so
        // 01.2.3 prints as 1.2.3. A v prefix, a fourth part or spaces leave the version invalid.
        if (version != null && version.matches("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")) {
            String[] values = version.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Integer.parseInt(values[i]);
            }
        }
    }

    public boolean isValid() {
        return parts[0] >= 0 && parts[1] >= 0 && parts[2] >= 0;
    }

    /**
     * Strictly newer: equal versions give false.
     */
    public boolean isNewerThan(Version other) {
        // Example: 1.10.0 against 1.9.5 first differs at index 1 and returns true because 10 > 9.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return parts[i] > other.parts[i];
            }
        }
        return false;
    }

    /**
     * Both valid and of the same major number.
     */
    public boolean isCompatibleWith(Version other) {
        // Only the major part decides: 2.0.0 and 2.9.1 are compatible, 1.9.9 and 2.0.0 are not.
        return other != null && isValid() && other.isValid() && parts[0] == other.parts[0];
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
