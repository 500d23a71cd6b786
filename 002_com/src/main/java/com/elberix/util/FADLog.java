/*
 * Thin wrappers over android.util.Log for the ad SDK; debug and warning output depends on the SDK
 * config, while error and info output is written unconditionally.
 */
package com.elberix.util;

import android.util.Log;

import com.ij.f.d.ad.FADConfig;
import com.ij.f.d.ad.FADSDK;

public final class FADLog {

    private static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logDebug(String tag, String msg) {
        final FADConfig config = FADSDK.getInstance().getFadConfig();
        // A null config counts as debug, so messages still appear before init or when no saved
        // config can be restored.
        if (config == null || config.isDebug()) {
            Log.d(tag, msg);
        }
    }

    private static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    private static void logWarn(String tag, String msg) {
        final FADConfig config = FADSDK.getInstance().getFadConfig();
        if (config == null || config.isDebug()) {
            Log.w(tag, msg);
        }
    }
}
