/*
 * Callbacks for one native video ad; close reports the index and the view.
 */
package com.calvoria.ij.h;

import android.view.View;

/**
 * 原生视频广告回调
 */
public interface ADNativeMediaListener {
    void onError(ADError error);

    void onSuccess();

    void onClose(int index, View view);
}
