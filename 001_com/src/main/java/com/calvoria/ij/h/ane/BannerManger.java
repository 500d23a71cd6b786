/*
 * AIR-facing dispatcher for banners. execute picks an action by funKey and keeps one Banner per
 * target string in a map owned by this instance. Creating a banner needs the SDK flag and a valid
 * activity; otherwise an error event is broadcast instead. Every other action looks up the target
 * and silently does nothing when it is absent.
 */
package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;
import com.calvoria.ij.h.BannerPosition;

import java.util.HashMap;
import java.util.Map;

public class BannerManger extends AneFunction {

	public final static String onSuccess = "ad_banner_onSuccess";
	public final static String onError = "ad_banner_onError";
	public final static String onClose = "ad_banner_onClose";

	/**
	 * Keyed by target. A target appears at most once, because addBanner and removeBanner both
	 * clear an existing entry.
	 */
	private Map<String, Banner> map = new HashMap<String, Banner>();

	/**
	 * Argument layout: addBanner takes position, refresh, showClose and target at indexes 1 to 4.
	 * loadAd and removeBanner take the target at index 1. Each setter takes its value at index 1
	 * and the target at index 2. An unknown key does nothing, and the result is null in every
	 * case.
	 */
	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("addBanner")) {
				String position = p_params[1].getAsString();// TOP/BOTTOM
				int refreshTime = p_params[2].getAsInt();
				boolean showClose = p_params[3].getAsBool();
				String target = p_params[4].getAsString();
				// valueOf throws for anything other than TOP or BOTTOM. The catch below only logs
				// this, so no error event reaches AIR.
				addBanner(BannerPosition.valueOf(position), refreshTime, showClose, target);
			} else if (funKey.equals("loadAd")) {
				Banner banner = getBanner(p_params[1].getAsString());
				if (banner != null) banner.loadAd();
			} else if (funKey.equals("setRefresh")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setRefresh(p_params[1].getAsInt());
			} else if (funKey.equals("setVisible")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setVisible(p_params[1].getAsBool());
			} else if (funKey.equals("setBackgroupColor")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setBackgroupColor(p_params[1].getAsString());
			} else if (funKey.equals("setTitleFontSize")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setTitleFontSize((float) p_params[1].getAsDouble());
			} else if (funKey.equals("setTitleColor")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setTitleColor(p_params[1].getAsString());
			} else if (funKey.equals("setSubtitleFontSize")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setSubtitleFontSize((float) p_params[1].getAsDouble());
			} else if (funKey.equals("setSubtitleColor")) {
				Banner banner = getBanner(p_params[2].getAsString());
				if (banner != null) banner.setSubtitleColor(p_params[1].getAsString());
			} else if (funKey.equals("removeBanner")) {
				String target = p_params[1].getAsString();
				Banner banner = getBanner(target);
				if (banner != null) {
					banner.removeBanner();
					// Because the entry is removed after removeBanner, a later loadAd for that
					// target is ignored until the target is added again.
					map.remove(target);
				}
			}
		} catch (Exception e) {
			Log.e("BannerManger." + funKey, "" + e.getMessage());
		}

		return null;
	}

	private void addBanner(BannerPosition position, int refreshTime, boolean showClose, String target) throws Exception {
		if (!isInit) {
			AneEventBroadcast.broadcast(BannerManger.onError + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			Banner banner = getBanner(target);
			// An existing banner with the same target is removed first, so adding again replaces
			// the old banner instead of leaving it in place.
			if (banner != null) {
				banner.removeBanner();
				map.remove(target);
			}
			map.put(target, new Banner(freContext.getActivity(), position, refreshTime, showClose, target));
		} else {
			AneEventBroadcast.broadcast(BannerManger.onError + target, "Activity is not running");
		}
	}

	private Banner getBanner(String target) {
		return map.get(target);
	}

}
