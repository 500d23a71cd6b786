/*
 * Base rewarded type with target "GroupIndex" by default. As shown, loadAd does nothing, showAd
 * always answers false, and getExpireTimestamp returns null.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

@SuppressWarnings("unused")
public class ARewardNative {

    protected Activity activity;
    protected String target = "GroupIndex";
    protected ADRewardListener listener;

    protected boolean isReport = false;

    public void loadAd() {

    }

    public boolean showAd() {
        return false;
    }

    public Date getExpireTimestamp() {
        return null;
    }
}
