/*
 * Splash ad callbacks, including a countdown tick in remaining milliseconds and a click.
 */
package com.calvoria.ij.h;

/**
 * 开屏广告回调
 */
public interface ADSplashListener {
    void onError(ADError error);

    void onSuccess();

    void onDismissed();

    void onTick(long millisUntilFinished);

    void onClicked();
}
