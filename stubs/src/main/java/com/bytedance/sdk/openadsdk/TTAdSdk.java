// Stand-in for the TT (ByteDance Pangle) ad SDK: the SDK entry, keeps the init config and hands out the ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();
    static volatile TTAdConfig config;

    private TTAdSdk() {
    }

    /**
     * This stub only stores the config; the real SDK initializes itself here.
     */
    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
