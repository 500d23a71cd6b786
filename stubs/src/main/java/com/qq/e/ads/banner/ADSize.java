// Stand-in for the GDT (Tencent) ad SDK: the sizes a (legacy) BannerView can take.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
