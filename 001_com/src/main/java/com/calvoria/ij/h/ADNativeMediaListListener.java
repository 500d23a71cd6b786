/*
 * Callbacks for a native video ad list: an error, or the loaded NativeMediaADData items.
 */
package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * 原生视频广告列表回调
 */
public interface ADNativeMediaListListener {
    void onError(ADError error);

    void onLoaded(List<NativeMediaADData> list);
}
