// Stand-in for the GDT (Tencent) ad SDK: a unified interstitial ad, loaded for its position and shown in a
// dialog as the legacy InterstitialAD does, with its callbacks handed to the unified listener.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final InterstitialAD ad;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, final UnifiedInterstitialADListener listener) {
        ad = new InterstitialAD(activity, appId, posId);
        ad.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onADReceive() {
                listener.onADReceive();
            }

            @Override
            public void onNoAD(AdError error) {
                listener.onNoAD(error);
            }

            @Override
            public void onADOpened() {
                listener.onADOpened();
            }

            @Override
            public void onADExposure() {
                listener.onADExposure();
            }

            @Override
            public void onADClicked() {
                listener.onADClicked();
            }

            @Override
            public void onADLeftApplication() {
                listener.onADLeftApplication();
            }

            @Override
            public void onADClosed() {
                listener.onADClosed();
            }
        });
    }

    public void loadAD() {
        ad.loadAD();
    }

    public void show() {
        ad.show();
    }

    public void show(Activity host) {
        ad.show(host);
    }

    public void showAsPopupWindow() {
        ad.showAsPopupWindow();
    }

    public void showAsPopupWindow(Activity host) {
        ad.showAsPopupWindow(host);
    }

    public void destroy() {
        ad.destroy();
    }
}
