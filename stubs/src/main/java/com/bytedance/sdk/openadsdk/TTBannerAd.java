// Stand-in for the TT (ByteDance Pangle) ad SDK: a banner ad, gives its view and slides through the slot's creatives.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTBannerAd extends TTAdBase {
    private final Context context;
    private TextView bannerView;
    private AdInteractionListener interactionListener;
    private int slideIndex;
    private int slideInterval;

    TTBannerAd(Context context, AdSlot slot) {
        super(slot, 0);
        this.context = context;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    public View getBannerView() {
        // Unlike the real SDK, which shows the creative it served for the slot, this stub makes a
        // centred TextView showing generated title and description text.
        if (bannerView == null) {
            bannerView = new TextView(context);
            bannerView.setGravity(Gravity.CENTER);
            render();
            bannerView.setOnClickListener(v -> {
                if (interactionListener != null) interactionListener.onAdClicked(v, interactionType);
            });
            onShown(bannerView, () -> {
                if (interactionListener != null) interactionListener.onAdShow(bannerView, interactionType);
            });
        }
        return bannerView;
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    // milliseconds between creatives; 0 stops the slide
    public void setSlideIntervalTime(int interval) {
        slideInterval = interval;
        MAIN.removeCallbacks(slide);
        if (interval > 0) MAIN.postDelayed(slide, interval);
    }

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            slideIndex = (slideIndex + 1) % Math.max(slot.adCount, 1);
            render();
            if (slideInterval > 0) MAIN.postDelayed(this, slideInterval);
        }
    };

    private void render() {
        if (bannerView != null) {
            bannerView.setText(title(slideIndex) + "\n" + description(slideIndex));
        }
    }
}
