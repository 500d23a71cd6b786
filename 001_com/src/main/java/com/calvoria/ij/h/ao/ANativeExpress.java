/*
 * Base type for a native template ad. It has position, size and flag fields, with loadCount
 * defaulting to 1 and canClosed to true. All four methods have empty bodies and do nothing on this
 * class.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeExpressListener;

@SuppressWarnings("unused")
public class ANativeExpress {

    protected int leftMargin;
    protected int topMargin;
    protected int width;
    protected int height;
    protected boolean autoShow;

    protected ViewGroup container;
    protected boolean canClosed = true;
    protected ADNativeExpressListener listener;
    protected int loadCount = 1;
    protected boolean isVideo;
    protected Activity activity;
    protected boolean isWindow;

    public void setAdSize(int width, int height) {

    }

    public void loadAd(int count) {

    }

    public void setVisible(boolean visible) {

    }

    public void destroy() {

    }
}
