// Stand-in for the TT (ByteDance Pangle) ad SDK: the ad manager, makes the ad loaders (TTAdNative).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
