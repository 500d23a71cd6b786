/*
 * Carries the settings of a native media ad: container, auto-show, closable flag (true by
 * default), volume, default-controller and window flags, listener, activity, and a load count that
 * starts at 1. Its load, visibility, volume, lifecycle and destroy methods have empty bodies.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeMediaListener;

@SuppressWarnings("unused")
public class ANativeMedia {

    protected ViewGroup container;
    protected boolean autoShow;
    protected boolean canClosed = true;
    protected boolean isVolumeOn;
    protected boolean useDefaultController;
    protected ADNativeMediaListener listener;
    protected int loadCount = 1;
    protected Activity activity;
    protected boolean isWindow;

    public void loadAd(int count) {

    }

    public void setVisible(boolean visible) {

    }

    public void destroy() {

    }

    public void setVolumeOn(boolean on) {

    }

    public void onResume() {

    }

    public void onStop() {

    }
}
