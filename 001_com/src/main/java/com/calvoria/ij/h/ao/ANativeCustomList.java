/*
 * Keeps a context and a list listener for a native custom-list ad; loadAd takes the number of ads
 * wanted and does nothing here.
 */
package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeCustomListListener;

@SuppressWarnings("unused")
public class ANativeCustomList {

    protected Context context;
    protected ADNativeCustomListListener listener;

    public void loadAd(int count) {

    }
}
