// Stand-in for the GDT (Tencent) ad SDK: whether a download ad asks before downloading.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
