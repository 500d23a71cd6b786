package com.ij.f.d.ad;

import android.app.Activity;

import com.ij.f.d.api.AdManager;
import com.ij.ad.data.NativeAdLoader;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;

public class FADNative {
    private NativeAdLoader nativeAd;

    public FADNative(Activity activity, String position, String keywords, FADNativeListener listener) {
        this.nativeAd = new NativeAdLoader(activity, position, keywords, listener);
    }

    public void loadAd(int count) {
        if (nativeAd != null) {
            final NativeAdLoader loader = nativeAd;
            loader.adCount = count;
            if (loader.posId == null || loader.posId.trim().length() == 0) {
                loader.notifyError(-1, "pos id is null");
                return;
            }
            // 取消上一次的请求
            if (loader.request != null) {
                loader.request.cancel();
                loader.request = null;
            }
            FADLog.logDebug(loader.tag, "load fad native begin");
            ReportHelper.reportEvent(null, loader.posId, 0);
            loader.request = AdManager.requestAd(loader.posId, loader.callback);
        }
    }
}
