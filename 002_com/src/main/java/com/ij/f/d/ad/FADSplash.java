/*
 * Entry point for splash ads built on FADSplashProxy. loadAd cancels any pending request, reports
 * a load event and starts a new request. Once the proxy holds a ready view, getView reports a
 * show, notifies the listener, starts the skip countdown and hands the view over.
 */
package com.ij.f.d.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.ij.fad.sdk.net.AdManager;
import com.ij.ad.data.FADSplashProxy;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;

public class FADSplash {
    private FADSplashProxy splashProxy;
    private FADSplashLisener listener;

    public FADSplash(Activity activity, View skipView, String extraCode, String posId, FADSplashLisener listener) {
        this.listener = listener;
        this.splashProxy = new FADSplashProxy(activity, skipView, extraCode, posId, listener);
    }

    public void loadAd() {
        if (splashProxy != null) {
            final FADSplashProxy proxy = splashProxy;
            // Splash loads always use load state 1, while native loads pass a caller-supplied
            // count.
            proxy.loadState = 1;
            if (proxy.posId == null || proxy.posId.trim().length() == 0) {
                proxy.reportError(-1, "pos id is null");
                return;
            }
            // 取消上一次的请求
            if (proxy.requestHandle != null) {
                proxy.requestHandle.cancel();
                proxy.requestHandle = null;
            }
            FADLog.logDebug(proxy.logTag, "load fad splash begin");
            ReportHelper.reportEvent(null, proxy.posId, 0);
            proxy.requestHandle = AdManager.requestAd(proxy.posId, proxy.loadCallback);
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
                if (splashView.skipView != null) {
                    // 显示倒计时并每秒刷新
                    splashView.skipView.setVisibility(View.VISIBLE);
                    // Shows the starting value at once; countDownTask then runs one second later.
                    splashView.setCountDown(splashView.countDown);
                    if (splashView.handler == null) {
                        splashView.handler = new Handler();
                    }
                    FADSplashProxy.setCountDownStopped(proxy, false);
                    // A new Handler binds to the calling thread's looper, so getView must be
                    // called on a thread that has one, normally the main thread.
                    new Handler().postDelayed(splashView.countDownTask, 1000L);
                }
            }
            // 视图只交出一次
            FADSplashProxy.SplashView view = proxy.splashView;
            // Clearing the field makes a second getView return null without reporting another
            // show.
            proxy.splashView = null;
            return view;
        }
        return null;
    }
}
