// Stand-in for the GDT (Tencent) ad SDK: loads template (express) ads for a position as views to render.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    private static final int[] PATTERNS = {AdPatternType.NATIVE_2IMAGE_2TEXT, AdPatternType.NATIVE_VIDEO, AdPatternType.NATIVE_3IMAGE, AdPatternType.NATIVE_1IMAGE_2TEXT};

    private final Context context;
    private final ADSize size;
    private final String appId;
    private final String posId;
    private final NativeExpressADListener listener;
    private VideoOption videoOption = new VideoOption.Builder().build();
    private DownAPPConfirmPolicy policy = DownAPPConfirmPolicy.Default;

    public NativeExpressAD(Context context, ADSize size, String appId, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.size = size;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    /**
     * Stored but never read in this stub.
     */
    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
        this.policy = policy;
    }

    /**
     * Builds the ad views locally and reports them on the next main-thread turn, where the real
     * SDK requests ads from its server; the only failure this stub reports is an empty appId or
     * posId, or a count below one.
     */
    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || count <= 0) {
                    listener.onNoAD(new AdError(4001, "appId, posId or count is invalid"));
                    return;
                }
                List<NativeExpressADView> views = new ArrayList<NativeExpressADView>();
                for (int i = 0; i < count; i++) {
                    views.add(new NativeExpressADView(context, size, videoOption, posId, i, PATTERNS[i % PATTERNS.length], listener));
                }
                listener.onADLoaded(views);
            }
        });
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> views);

        void onNoAD(AdError error);

        void onRenderSuccess(NativeExpressADView view);

        void onRenderFail(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }
}
