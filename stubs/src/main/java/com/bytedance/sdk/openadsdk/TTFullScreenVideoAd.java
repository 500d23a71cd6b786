// Stand-in for the TT (ByteDance Pangle) ad SDK: a full-screen video ad; it can be skipped while playing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd extends TTVideoAd {
    private FullScreenVideoAdInteractionListener interactionListener;

    TTFullScreenVideoAd(AdSlot slot) {
        super(slot);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        play(activity, true);
    }

    @Override
    void shown() {
        if (interactionListener != null) interactionListener.onAdShow();
    }

    @Override
    void barClicked() {
        if (interactionListener != null) interactionListener.onAdVideoBarClick();
    }

    @Override
    void completed() {
        if (interactionListener != null) interactionListener.onVideoComplete();
    }

    @Override
    void closed(boolean complete) {
        if (interactionListener == null) return;
        if (!complete) interactionListener.onSkippedVideo();
        interactionListener.onAdClose();
    }

    @Override
    void failed() {
    }
}
