/*
 * Callbacks for one self-rendered ad; close reports the index and the view.
 */
package com.calvoria.ij.h;

import android.view.View;

/**
 * 自渲染广告回调
 */
public interface ADNativeCustomListener {
    void onError(ADError error);

    void onSuccess();

    void onClose(int index, View view);
}
