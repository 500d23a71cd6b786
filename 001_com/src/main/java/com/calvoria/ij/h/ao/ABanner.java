/*
 * Base banner type. Its protected fields hold the activity, container, view and listener, plus
 * style defaults: refresh 30, title size 15, subtitle size 13, white text and target "GroupIndex".
 * Every method body here is empty, so calling these methods on this exact class has no effect. Any
 * behaviour has to come from a type that overrides them.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

@SuppressWarnings("unused")
public class ABanner {

    protected Activity activity;
    protected ViewGroup bannerContainer;
    protected View bannerView;
    protected boolean autoShow;
    protected boolean isWindow;
    protected boolean showClose;
    protected int refresh = 30;
    protected int defaultHeight;
    protected String defaultBgColor = "#00000000";
    protected String defaultBgImage = "ad_banner_bg";
    protected float titleFontSize = 15;
    protected String titleColor = "#ffffff";
    protected float subtitleFontSize = 13;
    protected String subtitleColor = "#ffffff";
    protected String target = "GroupIndex";
    protected ADListener listener;

    protected boolean isReport = false;

    public void setRefresh(int refresh) {

    }

    public void setShowClose(boolean showClose) {

    }

    public void loadAd() {

    }

    public void removeBanner() {

    }

    public void setVisible(boolean visible) {

    }

    public void setBackgroupColor(String color) {

    }

    public void setTitleFontSize(float size) {

    }

    public void setTitleColor(String color) {

    }

    public void setSubtitleFontSize(float size) {

    }

    public void setSubtitleColor(String color) {

    }
}
