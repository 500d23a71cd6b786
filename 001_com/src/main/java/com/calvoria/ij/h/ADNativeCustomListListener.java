/*
 * Callbacks for a self-rendered ad list: an error, or the loaded NativeADDataRef items.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

/**
 * 自渲染广告列表回调
 */
public interface ADNativeCustomListListener {
    void onError(ADError error);

    void onLoaded(List<NativeADDataRef> list);
}
