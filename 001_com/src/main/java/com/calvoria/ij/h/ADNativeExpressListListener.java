/*
 * Callbacks for a native template ad list: an error, the loaded views, and the single view that
 * was closed.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.List;

/**
 * 原生模板广告列表回调
 */
public interface ADNativeExpressListListener {
    void onError(ADError error);

    void onLoaded(List<NativeExpressADView> list);

    void onClosed(NativeExpressADView view);
}
