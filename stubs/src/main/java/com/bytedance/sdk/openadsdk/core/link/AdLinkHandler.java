// Stand-in for the TT SDK's com.bytedance.sdk.openadsdk.core.link.AdLinkHandler: opens an app's url (deep link).
package com.bytedance.sdk.openadsdk.core.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class AdLinkHandler {
    private static final AdLinkHandler INSTANCE = new AdLinkHandler();

    public static AdLinkHandler getInstance() {
        return INSTANCE;
    }

    public boolean openAppUrl(Context context, String appUrl) {
        if (context == null || TextUtils.isEmpty(appUrl)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
