// Stand-in for the TT (ByteDance Pangle) ad SDK: a reward video ad; playing it to the end grants the slot's reward.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd extends TTVideoAd {
    private RewardAdInteractionListener interactionListener;

    TTRewardVideoAd(AdSlot slot) {
        super(slot);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        play(activity, false);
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
        if (interactionListener == null) return;
        interactionListener.onVideoComplete();
        interactionListener.onRewardVerify(true, slot.rewardAmount, slot.rewardName);
    }

    @Override
    void closed(boolean complete) {
        if (interactionListener != null) interactionListener.onAdClose();
    }

    @Override
    void failed() {
        if (interactionListener != null) interactionListener.onVideoError();
    }
}
