/*
 * Callbacks for banner and interstitial ads: error, success and close.
 */
package com.calvoria.ij.h;

/**
 * banner/插屏广告回调
 */
public interface ADListener {
    void onError(ADError error);

    void onSuccess();

    void onClose();
}
