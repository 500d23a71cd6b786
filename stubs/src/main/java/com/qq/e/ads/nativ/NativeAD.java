// Stand-in for the GDT (Tencent) ad SDK: loads (legacy) self-rendered native ads for a position.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeAD {
    private static final int[] PATTERNS = {AdPatternType.NATIVE_2IMAGE_2TEXT, AdPatternType.NATIVE_1IMAGE_2TEXT, AdPatternType.NATIVE_3IMAGE};

    private final Context context;
    private final String appId;
    private final String posId;
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.context = context;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Rather than fetching from the server, this stub builds count ads locally, with
                // patterns cycling through PATTERNS. It reports error 4001 for an empty id or a
                // count below one.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || count <= 0) {
                    listener.onNoAD(new AdError(4001, "appId, posId or count is invalid"));
                    return;
                }
                List<NativeADDataRef> ads = new ArrayList<NativeADDataRef>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeADDataRef(context, posId, i, PATTERNS[i % PATTERNS.length]));
                }
                listener.onADLoaded(ads);
            }
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> ads);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, AdError error);
    }
}
