/*
 * Holds the protected state of an interstitial ad: host activity, optional container, auto-show
 * flag, placement target (default "GroupIndex"), listener and report flag. Its load, show,
 * popup-show and close methods have empty bodies.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

@SuppressWarnings("unused")
public class AInterstitial {

    protected Activity activity;
    protected ViewGroup container;
    protected boolean autoShow;
    protected String target = "GroupIndex";
    protected ADListener listener;

    protected boolean isReport = false;

    public void loadAd() {

    }

    public void show() {

    }

    public void showAsPopupWindow() {

    }

    public void closeAd() {

    }
}
