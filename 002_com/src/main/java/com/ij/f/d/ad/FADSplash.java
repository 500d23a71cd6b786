package com.ij.f.d.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.ij.f.d.api.AdManager;
import com.ij.ad.data.FADSplashProxy;
import com.ij.ad.data.FADSplashProxy$SplashView$1;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;

public class FADSplash {
    private FADSplashProxy splashProxy;
    private FADSplashLisener listener;

    public FADSplash(Activity activity, View skipView, String position, String keywords, FADSplashLisener listener) {
        this.listener = listener;
        this.splashProxy = new FADSplashProxy(activity, skipView, position, keywords, listener);
    }

    public void loadAd() {
        if (splashProxy != null) {
            final FADSplashProxy proxy = splashProxy;
            proxy.adCount = 1;
            if (proxy.posId == null || proxy.posId.trim().length() == 0) {
                proxy.notifyError(-1, "pos id is null");
                return;
            }
            // 取消上一次的请求
            if (proxy.request != null) {
                proxy.request.cancel();
                proxy.request = null;
            }
            FADLog.logDebug(proxy.tag, "load fad splash begin");
            ReportHelper.reportEvent(null, proxy.posId, 0);
            proxy.request = AdManager.requestAd(proxy.posId, proxy.callback);
        }
    }

    public View getView() {
        if (splashProxy != null) {
            final FADSplashProxy proxy = splashProxy;
            if (proxy.splashView != null) {
                ReportHelper.reportEvent(null, proxy.posId, 3);
                if (proxy.listener != null) {
                    proxy.listener.onAdShow();
                }
                FADSplashProxy.SplashView splashView = proxy.splashView;
                if (splashView.countDownView != null) {
                    // 显示倒计时并每秒刷新
                    splashView.countDownView.setVisibility(View.VISIBLE);
                    splashView.setCountDown(splashView.countDownSeconds);
                    if (splashView.handler == null) {
                        splashView.handler = new Handler();
                    }
                    FADSplashProxy.setCountDownStopped(proxy, false);
                    new Handler().postDelayed(new FADSplashProxy$SplashView$1(splashView), 1000L);
                }
            }
            // 视图只交出一次
            FADSplashProxy.SplashView view = proxy.splashView;
            proxy.splashView = null;
            return view;
        }
        return null;
    }
}
