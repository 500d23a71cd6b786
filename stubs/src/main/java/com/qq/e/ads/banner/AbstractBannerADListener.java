// Stand-in for the GDT (Tencent) ad SDK: the callbacks of a (legacy) BannerView; all optional but the ones callers override.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public void onNoAD(AdError error) {
    }

    public void onADReceiv() {
    }

    public void onADExposure() {
    }

    public void onADClosed() {
    }

    public void onADClicked() {
    }

    public void onADLeftApplication() {
    }

    public void onADOpenOverlay() {
    }

    public void onADCloseOverlay() {
    }
}
