/*
 * RewardManager set up with preload false and the ad_rewardpreload_ event names. Its static fields
 * hide the parent's, and the constructor passes them to super.
 */
package com.calvoria.ij.h.ane;

/**
 * 激励视频缓存：loadAd缓存，showAd播放
 */
public class RewardPreLoadManager extends RewardManager {

	public final static String onSuccess = "ad_rewardpreload_onSuccess";
	public final static String onError = "ad_rewardpreload_onError";
	public final static String onClose = "ad_rewardpreload_onClose";
	public final static String onReward = "ad_rewardpreload_onReward";

	public RewardPreLoadManager() {
		super(false, onSuccess, onError, onClose, onReward);
	}
}
