/*
 * Wraps one rewarded video from ADShow and forwards its four callbacks as AIR status events. The
 * event name prefixes come from the constructor, so RewardManager and RewardPreLoadManager share
 * this class with different names.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;

import java.util.Date;

/**
 * 激励视频：preload时加载成功即播放（reward），否则先缓存再showAd（rewardPreLoad）
 */
public class Reward implements ADRewardListener {
	private String target;
	private String onSuccess;
	private String onError;
	private String onClose;
	private String onReward;
	private ADShow.ADReward reward;

	public Reward(Activity activity, boolean preload, String target,
			String onSuccess, String onError, String onClose, String onReward) throws Exception {
		this.target = target;
		this.onSuccess = onSuccess;
		this.onError = onError;
		this.onClose = onClose;
		this.onReward = onReward;
		reward = ADShow.getInstance().addRewardVideo(activity, preload, target, this);
	}
	public void loadAd() {
		if (reward != null) reward.loadAd();
	}
	/**
	 * Returns false both when ADShow returned no reward and when the underlying showAd reports
	 * false.
	 */
	public boolean showAd() {
		return reward != null && reward.showAd();
	}
	/**
	 * Returns null when there is no reward; RewardManager turns that into 0.
	 */
	public Date getExpireTimestamp() {
		return reward == null ? null : reward.getExpireTimestamp();
	}
	@Override
	public void onError(ADError adError) {
		AneEventBroadcast.broadcast(onError + target,
				adError.getErrorCode() + "," + adError.getErrorMsg());
	}
	@Override
	public void onSuccess() {
		AneEventBroadcast.broadcast(onSuccess + target, "");
	}
	@Override
	public void onClose() {
		AneEventBroadcast.broadcast(onClose + target, "");
	}
	/**
	 * With prefix "ad_reward_onReward" and target "r1", the event is "ad_reward_onRewardr1" with
	 * an empty level.
	 */
	@Override
	public void onReward() {
		AneEventBroadcast.broadcast(onReward + target, "");
	}
}
