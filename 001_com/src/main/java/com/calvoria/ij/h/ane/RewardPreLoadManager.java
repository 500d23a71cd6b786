package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频缓存：loadAd缓存，showAd播放
 */
public class RewardPreLoadManager extends AneFunction {

	public final static String onSuccess = "ad_rewardpreload_onSuccess";
	public final static String onError = "ad_rewardpreload_onError";
	public final static String onClose = "ad_rewardpreload_onClose";
	public final static String onReward = "ad_rewardpreload_onReward";

	private Map<String, Reward> map = new HashMap<String, Reward>();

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
				return FREObject.newObject(expire == null ? 0 : (double) expire.getTime());
			}
		} catch (Exception e) {
			Log.e("RewardPreLoadManager." + funKey, "" + e.getMessage());
		}

		return null;
	}

	private void addReward(String target) throws Exception {
		if (!isInit) {
			AneEventBroadcast.broadcast(RewardPreLoadManager.onError + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			map.put(target, new Reward(freContext.getActivity(), false, target,
					RewardPreLoadManager.onSuccess, RewardPreLoadManager.onError, RewardPreLoadManager.onClose, RewardPreLoadManager.onReward));
		} else {
			AneEventBroadcast.broadcast(RewardPreLoadManager.onError + target, "Activity is not running");
		}
	}

}
