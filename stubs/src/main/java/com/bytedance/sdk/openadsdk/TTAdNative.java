// Stand-in for the TT (ByteDance Pangle) ad SDK: the ad loader, fills ads computed from the request on the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    static final int NO_AD = 20001;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    private interface ErrorSink {
        void onError(int code, String message);
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        answer(slot, listener::onError, () -> {
            List<TTNativeAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(slot.adCount, 1); i++) {
                ads.add(new TTNativeAd(slot, i));
            }
            listener.onNativeAdLoad(ads);
        });
    }

    public void loadBannerAd(AdSlot slot, final BannerAdListener listener) {
        answer(slot, listener::onError, () -> listener.onBannerAdLoad(new TTBannerAd(context, slot)));
    }

    public void loadInteractionAd(AdSlot slot, final InteractionAdListener listener) {
        answer(slot, listener::onError, () -> listener.onInteractionAdLoad(new TTInteractionAd(slot)));
    }

    public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeout) {
        final Runnable timeoutTask = listener::onTimeout;
        answer(slot, (code, message) -> {
            TTAdBase.MAIN.removeCallbacks(timeoutTask);
            listener.onError(code, message);
        }, () -> {
            TTAdBase.MAIN.removeCallbacks(timeoutTask);
            listener.onSplashAdLoad(new TTSplashAd(context, slot));
        });
        if (timeout > 0) {
            TTAdBase.MAIN.postDelayed(timeoutTask, timeout);
        }
    }

    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, listener::onError, () -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
            // Here cached is reported right after load, since this stub downloads no video.
            listener.onRewardVideoCached();
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        answer(slot, listener::onError, () -> {
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(slot));
            listener.onFullScreenVideoCached();
        });
    }

    // answers on the main looper: no ad without app id or code id, else the fill
    private void answer(final AdSlot slot, final ErrorSink error, final Runnable fill) {
        // Unlike the real SDK, which fetches ads from its server, this stub answers on a later
        // main-looper turn without any network. An empty app id or code id gives error 20001;
        // anything else gives ads built from the slot.
        TTAdBase.MAIN.post(() -> {
            TTAdConfig config = TTAdSdk.config;
            String appId = config == null ? null : config.appId;
            if (config != null && config.debug) {
                Log.d("TTAdSdk", "load appId=" + appId + " codeId=" + slot.codeId + " count=" + slot.adCount);
            }
            if (TextUtils.isEmpty(appId)) {
                error.onError(NO_AD, "app id is empty");
            } else if (TextUtils.isEmpty(slot.codeId)) {
                error.onError(NO_AD, "code id is empty");
            } else {
                fill.run();
            }
        });
    }
}
