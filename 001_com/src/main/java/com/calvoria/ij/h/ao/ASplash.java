/*
 * Fields only: the activity, ad container, skip view, stretch flag, placement target (default
 * "GroupIndex"), splash listener and report flag of a splash ad.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADSplashListener;

@SuppressWarnings("unused")
public class ASplash {

    protected Activity activity;
    protected ViewGroup adContainer;
    protected View skipContainer;
    protected boolean isStretch;
    protected String target = "GroupIndex";
    protected ADSplashListener listener;

    protected boolean isReport = false;
}
