/*
 * Maps each function name the AIR side can call to its handler object. Every getFunctions call
 * builds a new map with new handler instances, and dispose does nothing.
 */
package com.calvoria.ij.h.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AneExtensionContext extends FREContext {
	public void dispose() {
	}

	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> funMap = new HashMap<String, FREFunction>();

		funMap.put("aneInits", new ADTools());//初始化sdk
		funMap.put("banner", new BannerManger());
		funMap.put("interstitial", new InterstitialManager());//插页广告
		funMap.put("reward", new RewardManager());//激励视频
		funMap.put("rewardPreLoad", new RewardPreLoadManager());//激励视频缓存
		funMap.put("splash", new SplashManager());//开屏广告
		funMap.put("nativeCustom",new NativeCustomManager());// 自定义banner
		return funMap;
	}

}
