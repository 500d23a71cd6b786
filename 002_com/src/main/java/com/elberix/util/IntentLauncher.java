/*
 * Starts external actions for an ad from an Activity: opening a URL in a browser, or handing an
 * APK URL to the download service. Both methods return silently when the activity is null or
 * destroyed, or the URL is null or empty.
 */
package com.elberix.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ij.f.d.download.service.FADDLService;

public final class IntentLauncher {

    private static void openBrowser(final Activity activity, final String url) {
        // isDestroyed exists only from API 17, so that check is skipped on older devices.
        if (activity == null || url == null || url.length() <= 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed())) {
            return;
        }
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            final Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets the stock browser component first; if it is absent, startActivity throws and
            // the catch retries with a plain VIEW intent so the system picks a handler.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                final Uri uri = Uri.parse(url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e("fad", "openBrowser:" + e2);
            }
        }
    }

    private static void downloadApk(
            final Activity activity, final String url, final String name) {
        if (activity == null || url == null || url.length() <= 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed())) {
            return;
        }
        // The download is delegated to FADDLService; the URL and name go as the apk_url and
        // apk_name extras, and name is passed unchecked.
        Intent intent = new Intent(activity, FADDLService.class);
        intent.putExtra("apk_url", url);
        intent.putExtra("apk_name", name);
        activity.startService(intent);
    }
}
