// Stand-in for the TT SDK's com.bytedance.sdk.openadsdk.core.AppGlobals: the application context.
package com.bytedance.sdk.openadsdk.core;

import android.app.ActivityThread;
import android.content.Context;

public final class AppGlobals {

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
