// Stand-in for the GDT (Tencent) ad SDK: loads unified self-rendered native ads for a position.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private static final int[] PATTERNS = {AdPatternType.NATIVE_2IMAGE_2TEXT, AdPatternType.NATIVE_VIDEO, AdPatternType.NATIVE_3IMAGE, AdPatternType.NATIVE_1IMAGE_2TEXT};

    private final String appId;
    private final String posId;
    private final NativeADUnifiedListener listener;

    /**
     * The context is ignored, and ads are built locally on the next main-thread turn rather than
     * fetched from the ad server.
     */
    public NativeUnifiedAD(Context context, String appId, String posId, NativeADUnifiedListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || count <= 0) {
                    listener.onNoAD(new AdError(4001, "appId, posId or count is invalid"));
                    return;
                }
                List<NativeUnifiedADData> ads = new ArrayList<NativeUnifiedADData>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeUnifiedADData(posId, i, PATTERNS[i % PATTERNS.length]));
                }
                listener.onADLoaded(ads);
            }
        });
    }
}
