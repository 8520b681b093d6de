/*
 * Thin wrappers over java.io.File that report missing paths and I/O errors as a false result
 * instead of throwing; only writeToFile logs, and it takes ownership of the stream it is given.
 */
package com.miui.zeus.utils.file;

import com.miui.zeus.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers that log failures and report them as false.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(String path) {
        // A null path gives false rather than a NullPointerException.
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Renames from over to, replacing it.
     */
    public static boolean move(String from, String to) {
        // Failure comes back only as false, with no log; renameTo does not copy data, so both
        // paths need to be on the same file system.
        return new File(from).renameTo(new File(to));
    }

    /**
     * Copies the stream into path, creating parent folders, and closes the stream.
     */
    public static boolean writeToFile(InputStream in, String path) {
        File file = new File(path);
        // The mkdirs result is ignored; if the folder can't be made, opening the output fails in
        // the try below and false is returned.
        file.getParentFile().mkdirs();
        // Both streams are closed on every path, including failure, and a failed copy can leave a
        // partial file at path.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            Logger.exception("FileUtils", "Write " + path + " exception", e);
            return false;
        }
    }
}
