/*
 * Holds a context, a video flag and a listener; loadAd and destory have empty bodies here.
 */
package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeExpressListListener;

@SuppressWarnings("unused")
public class ANativeExpressList {

    protected Context context;
    protected boolean isVideo;
    protected ADNativeExpressListListener listener;

    public void loadAd(int count) {

    }

    public void destory() {

    }
}
