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
			Log.e("RewardManager." + funKey, "" + e.getMessage());
		}

		return null;
	}

	private void addReward(String target) throws Exception {
		if (!isInit) {
			AneEventBroadcast.broadcast(RewardManager.onError + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			map.put(target, new Reward(freContext.getActivity(), true, target,
					RewardManager.onSuccess, RewardManager.onError, RewardManager.onClose, RewardManager.onReward));
		} else {
			AneEventBroadcast.broadcast(RewardManager.onError + target, "Activity is not running");
		}
	}

}
