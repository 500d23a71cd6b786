/*
 * Holds an activity and a listener for native video lists; loadAd is empty here.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADNativeMediaListListener;

@SuppressWarnings("unused")
public class ANativeMediaList {

    protected Activity activity;
    protected ADNativeMediaListListener listener;

    public void loadAd(int count) {

    }
}
