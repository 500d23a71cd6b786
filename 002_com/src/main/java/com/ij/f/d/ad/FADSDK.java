/*
 * Keeps the SDK's context and config in static fields. init stores both and saves the config's
 * JSON to default shared preferences. When the in-memory config is null but a context exists,
 * getFadConfig rebuilds it from that saved JSON, which lets reporting and logging recover the
 * config.
 */
package com.ij.f.d.ad;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elberix.util.FADLog;

public class FADSDK {
    private static Context context;
    private static FADConfig config;

    private FADSDK() {
    }

    private static FADSDK instance;

    public static void init(Context context, FADConfig config) {
        FADSDK.context = context;
        FADSDK.instance = new FADSDK();
        FADSDK.config = config;
        if (FADSDK.context != null && FADSDK.config != null) {
            // commit writes synchronously, so the saved JSON is stored before init returns.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString(configKey(), FADSDK.config.toString()).commit();
        }
        if (FADSDK.config == null || FADSDK.config.isDebug()) {
            Log.d("FADSDK", "fad init ok");
        }
    }

    private static String configKey() {
        return "fad_c_g_1";
    }

    public static synchronized FADSDK getInstance() {
        if (instance == null) {
            instance = new FADSDK();
        }
        return instance;
    }

    public synchronized FADConfig getFadConfig() {
        // Preferences are read only while config is null; once init sets it or a restore succeeds,
        // the value is reused.
        if (instance != null
                && context != null
                && config == null) {
            final String configJson = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString(configKey(), null);
            if (configJson != null) {
                config = new FADConfig.Builder(context).build(configJson);
                FADLog.logDebug("FADSDK", "init fad config ok");
            }
        }
        return config;
    }
}
