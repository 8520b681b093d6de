/*
 * Reads facts about the host app and about APK files. It asks the package manager for the host's
 * version code and for an APK file's versionName without installing it. It tests whether this
 * process is the foreground one. It takes an APK's signer fingerprint by reading its entries with
 * verification through JarFile. Failures become -1, null or false, so callers only check the
 * returned value.
 */
package com.miui.zeus.utils.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.Md5Utils;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Facts about the host app and about APK files.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The host app's version code, or -1 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // An unknown package throws NameNotFoundException; that and any other failure give -1.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.exception("AppUtils", "getVersionCode exception", e);
            return -1;
        }
    }

    /**
     * The versionName of an APK file, or null when it can't be parsed.
     */
    public static String getApkVersionName(Context context, String apkPath) {
        // Parses the archive on disk; the info is null for a missing or invalid file, and
        // versionName can itself be null when the manifest omits it.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.versionName;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The list can be null, and then the process counts as not in the foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only this process's own entry decides; any importance other than foreground,
                // such as visible or service, gives false.
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * The hex MD5 of the APK's signer certificate; null when it is unsigned or unreadable. Each
     * entry is read fully, as the jar verifier needs, before its certificates are asked for.
     */
    public static String getApkSignature(Context context, String apkPath) {
        // The String constructor opens the jar with verification on, so signatures are checked as
        // the entries are read.
        try (JarFile jar = new JarFile(apkPath)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories carry no certificates, and META-INF holds the signature files
                // themselves, so both are skipped.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    // Certificates are only available once the stream has reached its end; a
                    // tampered entry throws SecurityException while reading, and the outer catch
                    // turns that into null.
                    while (in.read(buffer) != -1) {
                        // read to the end so the entry is verified
                    }
                }
                Certificate[] certs = entry.getCertificates();
                if (certs != null && certs.length > 0) {
                    // The first entry with certificates decides, and only its first certificate is
                    // hashed, giving 32 lowercase hex characters.
                    return Md5Utils.getMd5(certs[0].getEncoded());
                }
            }
        } catch (Exception e) {
            Logger.exception("AppUtils", "Read signature of " + apkPath + " exception", e);
        }
        // Also reached when no entry outside META-INF has certificates.
        return null;
    }
}
