/*
 * Base type for a custom native ad view. It holds placement (margins and size), the host activity
 * and container, a listener and load settings as protected state, and its empty method bodies are
 * left for subclasses to fill in.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeCustomListener;

@SuppressWarnings("unused")
public class ANativeCustom {

    protected int leftMargin;
    protected int topMargin;
    protected int width;
    protected int height;
    protected boolean autoShow;

    protected ViewGroup container;
    protected boolean canClosed = true;
    protected ADNativeCustomListener listener;
    protected int loadCount = 1;
    protected String target = "GroupIndex";
    protected Activity activity;
    protected boolean isWindow;

    protected boolean isReport = false;

    /**
     * Empty here, so calling it on this base type does nothing. loadCount starts at 1 and target
     * starts at "GroupIndex".
     */
    public void loadAd(int count) {

    }

    public void setVisible(boolean visible) {

    }

    public void destroy() {
    }
}
