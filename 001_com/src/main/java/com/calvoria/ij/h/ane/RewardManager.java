/*
 * AIR-facing dispatcher for rewarded video. It keeps one Reward per target in an instance map,
 * each created with the preload flag and event prefixes this manager was built with. The public
 * constructor uses preload true and the ad_reward_ names; RewardPreLoadManager passes its own
 * values.
 */
package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频：加载成功即播放
 */
public class RewardManager extends AneFunction {

	public final static String onSuccess = "ad_reward_onSuccess";
	public final static String onError = "ad_reward_onError";
	public final static String onClose = "ad_reward_onClose";
	public final static String onReward = "ad_reward_onReward";

	private final boolean preload;
	private final String successEvent, errorEvent, closeEvent, rewardEvent;
	private Map<String, Reward> map = new HashMap<String, Reward>();

	public RewardManager() {
		this(true, onSuccess, onError, onClose, onReward);
	}

	// 事件名与是否预加载由子类给出（RewardPreLoadManager）
	protected RewardManager(boolean preload, String success, String error, String close, String reward) {
		this.preload = preload;
		this.successEvent = success;
		this.errorEvent = error;
		this.closeEvent = close;
		this.rewardEvent = reward;
	}

	/**
	 * Only showAd and getExpireTimestamp return values to AIR. addRewardVideo and loadAd return
	 * null, and so does any failure, which is only logged.
	 */
	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("addRewardVideo")) {
				String target = p_params[1].getAsString();
				addReward(target);
			} else if (funKey.equals("loadAd")) {
				Reward reward = map.get(p_params[1].getAsString());
				if (reward != null) reward.loadAd();
			} else if (funKey.equals("showAd")) {
				Reward reward = map.get(p_params[1].getAsString());
				return FREObject.newObject(reward != null && reward.showAd());
			} else if (funKey.equals("getExpireTimestamp")) {
				Reward reward = map.get(p_params[1].getAsString());
				Date expire = reward == null ? null : reward.getExpireTimestamp();
				// A missing reward or a missing date both give 0. Otherwise the result is
				// milliseconds since the epoch as a double: a date one second after the epoch
				// gives 1000.0.
				return FREObject.newObject(expire == null ? 0 : (double) expire.getTime());
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName() + "." + funKey, "" + e.getMessage());
		}

		return null;
	}

	private void addReward(String target) throws Exception {
		if (!isInit) {
			AneEventBroadcast.broadcast(errorEvent + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			// An existing Reward under the same target is replaced in the map without any call
			// being made on it.
			map.put(target, new Reward(freContext.getActivity(), preload, target, successEvent, errorEvent, closeEvent, rewardEvent));
		} else {
			AneEventBroadcast.broadcast(errorEvent + target, "Activity is not running");
		}
	}

}
