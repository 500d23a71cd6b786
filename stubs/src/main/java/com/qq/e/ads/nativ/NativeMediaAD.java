// Stand-in for the GDT (Tencent) ad SDK: loads self-rendered native ads that may carry a video, for a position.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeMediaAD {
    private static final int[] PATTERNS = {AdPatternType.NATIVE_VIDEO, AdPatternType.NATIVE_2IMAGE_2TEXT, AdPatternType.NATIVE_3IMAGE, AdPatternType.NATIVE_1IMAGE_2TEXT};

    private final String appId;
    private final String posId;
    private final NativeMediaADListener listener;
    private DownAPPConfirmPolicy policy = DownAPPConfirmPolicy.Default;

    /**
     * The context is ignored, and ads are built locally rather than requested from the ad server.
     * The download-confirm policy set below is never applied.
     */
    public NativeMediaAD(Context context, String appId, String posId, NativeMediaADListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
        this.policy = policy;
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || count <= 0) {
                    listener.onNoAD(new AdError(4001, "appId, posId or count is invalid"));
                    return;
                }
                List<NativeMediaADData> ads = new ArrayList<NativeMediaADData>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeMediaADData(posId, i, PATTERNS[i % PATTERNS.length], listener));
                }
                listener.onADLoaded(ads);
            }
        });
    }

    public interface NativeMediaADListener {
        void onADLoaded(List<NativeMediaADData> ads);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeMediaADData ad);

        void onADError(NativeMediaADData ad, AdError error);

        void onADVideoLoaded(NativeMediaADData ad);

        void onADExposure(NativeMediaADData ad);

        void onADClicked(NativeMediaADData ad);
    }
}
