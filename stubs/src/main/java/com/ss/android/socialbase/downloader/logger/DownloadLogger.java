// Stand-in for the ByteDance downloader's logger (com.ss.android.socialbase.downloader.logger.DownloadLogger).
package com.ss.android.socialbase.downloader.logger;

import android.util.Log;

public final class DownloadLogger {
    private static final String TAG = "DownloadLogger";

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
