/*
 * Plain holder that pairs a native media ad's data with a reward listener; both fields are public
 * and can be reassigned.
 */
package com.calvoria.ij.h.util;

import com.calvoria.ij.h.ADRewardListener;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * 原生视频激励广告传给播放页的数据(ADShow.wRNM/gRNM)
 */
public class RewardNativeWrap {
    public NativeMediaADData adData;
    public ADRewardListener listener;
}
