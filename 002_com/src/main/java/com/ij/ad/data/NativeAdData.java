/*
 * Holds one ad's fields as filled in by the loaders and exposes them through the FADNativeDataRef
 * getters. onClicked acts on the ad by actionType: 1 opens actionUrl in a browser, 0 passes
 * actionUrl and title to FADDLService, and any other value only reports the click. Both actions
 * require the weakly held Activity to be alive and the URL to be non-empty. onExposured reports
 * exposure once per instance.
 */
package com.ij.ad.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.download.service.FADDLService;
import com.elberix.util.ReportHelper;

import java.lang.ref.WeakReference;

public final class NativeAdData implements FADNativeDataRef {
    /**
     * Set by the loader that built this ad; the Activity is read only at click time.
     */
    public WeakReference<Activity> activityRef;
    public String posId;
    public String code;
    public int adType;
    public String title;
    public String desc;
    public String imgUrl;
    public String iconUrl;
    public int actionType;
    public String actionUrl;
    /**
     * Guards onExposured so exposure is reported once per instance.
     */
    private boolean exposed;

    @Override
    public final String getCode() {
        return code;
    }

    @Override
    public final int getType() {
        return adType;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getDesc() {
        return desc;
    }

    @Override
    public final String getIconUrl() {
        return iconUrl;
    }

    @Override
    public final String getImgUrl() {
        return imgUrl;
    }

    @Override
    public final int getActionType() {
        return actionType;
    }

    @Override
    public final String getActionUrl() {
        return actionUrl;
    }

    @Override
    public final void onClicked(View view) {
        // With no reference no action runs, but the click event below is still reported.
        if(activityRef != null) {
            if(1 == actionType){
                Activity activity = activityRef == null ? null : activityRef.get();
                String url = actionUrl;
                boolean valid = false;
                // Needs a live Activity and a non-empty URL; isDestroyed is checked only on API 17
                // and above, where it exists.
                if (activity != null && url != null && url.length() > 0) {
                    valid = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (activity.isDestroyed()) {
                            valid = false;
                        }
                    }
                }
                if (valid) {
                    // Prefer the stock browser, fall back to any handler of the URL
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Naming the browser component makes startActivity throw when that app is
                        // absent, which sends control to the fallback below.
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Uri uri = Uri.parse(url);
                            // Implicit view intent, so any installed handler of the URL may open
                            // it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Log.e("fad", "openBrowser:" + e1);
                        }
                    }
                }
            }else if(actionType == 0){
                Activity activity = activityRef == null ? null : activityRef.get();
                String apkUrl = actionUrl;
                String apkName = title;
                boolean valid = false;
                if (activity != null && apkUrl != null && apkUrl.length() > 0) {
                    valid = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (activity.isDestroyed()) {
                            valid = false;
                        }
                    }
                }
                if (valid) {
                    // The service receives the URL and the ad title under the extras apk_url and
                    // apk_name.
                    Intent intent = new Intent(activity, FADDLService.class);
                    intent.putExtra("apk_url", apkUrl);
                    intent.putExtra("apk_name", apkName);
                    activity.startService(intent);
                }
            }
        }
        // Event code 4 is reported for every click, whatever the action type or its outcome.
        ReportHelper.reportEvent(null, posId, 4);
    }

    @Override
    public final void onExposured(ViewGroup exposureView) {
        if (!exposed) {
            exposed = true;
            ReportHelper.reportEvent(null, posId, 3);
        }
    }
}
