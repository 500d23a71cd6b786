/*
 * Entry point for native ads. It wraps a NativeAdLoader, and each loadAd drops any pending
 * request, reports a load event and starts a new request whose result goes to the loader's
 * callback.
 */
package com.ij.f.d.ad;

import android.app.Activity;

import com.ij.fad.sdk.net.AdManager;
import com.ij.ad.data.NativeAdLoader;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;

public class FADNative {
    private NativeAdLoader nativeAd;

    public FADNative(Activity activity, String extraCode, String posId, FADNativeListener listener) {
        this.nativeAd = new NativeAdLoader(activity, extraCode, posId, listener);
    }

    public void loadAd(int count) {
        if (nativeAd != null) {
            final NativeAdLoader loader = nativeAd;
            loader.loadState = count;
            // A blank position id is reported as error -1 through the loader before any report or
            // request is made.
            if (loader.posId == null || loader.posId.trim().length() == 0) {
                loader.reportError(-1, "pos id is null");
                return;
            }
            // 取消上一次的请求
            if (loader.requestHandle != null) {
                // Only one request is kept per loader; a new load replaces the previous handle.
                loader.requestHandle.cancel();
                loader.requestHandle = null;
            }
            FADLog.logDebug(loader.logTag, "load fad native begin");
            ReportHelper.reportEvent(null, loader.posId, 0);
            loader.requestHandle = AdManager.requestAd(loader.posId, loader.loadCallback);
        }
    }
}
