/*
 * Callbacks for one native template ad; close hands back the closed view.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * 原生模板广告回调
 */
public interface ADNativeExpressListener {
    void onError(ADError error);

    void onSuccess();

    void onClose(NativeExpressADView view);
}
