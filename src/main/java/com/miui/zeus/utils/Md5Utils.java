/*
 * Computes MD5 of a byte array and writes each digest byte as two lowercase hex digits, giving 32
 * characters; the file variant reads the whole file into memory first. Failures are logged and
 * returned as null, never thrown.
 */
package com.miui.zeus.utils;

import com.miui.zeus.logging.Logger;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex; null on failure.
 */
public final class Md5Utils {

    private Md5Utils() {
    }

    public static String getMd5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Each signed byte is printed as unsigned with its leading zero kept, e.g. -1
                // becomes ff and 10 becomes 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.exception("Md5Utils", "md5 exception", e);
            return null;
        }
    }

    public static String getFileMd5(File file) {
        try {
            return getMd5(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            Logger.exception("Md5Utils", "Read " + file + " exception", e);
            return null;
        }
    }
}
