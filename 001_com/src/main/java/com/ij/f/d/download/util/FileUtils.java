/*
 * Static helpers for closing streams and for locating, creating and checking download directories.
 * Only closeQuietly is public. The directory helpers use the app's external Downloads folder and
 * fall back to the internal files folder when the external one comes back null.
 */
package com.ij.f.d.download.util;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class FileUtils {

    /**
     * Skips null entries and prints any IOException, then keeps going, so one failed close does
     * not stop the rest.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean ensureDirectory(File dir) {
        // mkdirs also creates missing parent directories, unlike mkdirIfMissing below.
        return dir.exists() || dir.mkdirs();
    }

    private static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    private static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir : context.getFilesDir();
    }

    private static String getDownloadDirPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
    }

    // Creates only the last path level; the parent must already exist.
    private static boolean mkdirIfMissing(File dir) {
        return dir.exists() || dir.mkdir();
    }

    private static boolean mkdirIfMissing(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdir();
    }

    private static boolean canWrite(String path) {
        File dir = new File(path);
        // Returns false when the path does not exist.
        return dir.canWrite();
    }

}
