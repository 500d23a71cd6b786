/*
 * Callbacks for the splash lifecycle: load, show, countdown end, skip, click and error.
 */
package com.ij.f.d.ad;

public interface FADSplashLisener {

    public void onADLoaded();

    public void onAdShow();

    public void onAdTimeOver();

    public void onAdSkip();

    public void onAdClicked();

    public void onADError(FADError error);
}
