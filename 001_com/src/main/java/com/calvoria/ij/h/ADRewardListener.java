/*
 * Rewarded video callbacks: error, success, close, and a separate reward signal.
 */
package com.calvoria.ij.h;

/**
 * 激励视频广告回调
 */
public interface ADRewardListener {
    void onError(ADError error);

    void onSuccess();

    void onClose();

    void onReward();
}
