/*
 * AIR-facing dispatcher for interstitials that keeps one Interstitial per target in an instance
 * map. addInterstitial needs the SDK flag and a valid activity; otherwise it broadcasts an error
 * event. loadAd, show, showAsPopupWindow and closeAd look up the target and do nothing when it is
 * missing.
 */
package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class InterstitialManager extends AneFunction {

	public final static String onSuccess = "ad_interstitial_onSuccess";
	public final static String onError = "ad_interstitial_onError";
	public final static String onClose = "ad_interstitial_onClose";

	private Map<String, Interstitial> map = new HashMap<String, Interstitial>();

	/**
	 * addInterstitial reads fullScreen at index 1 and the target at index 2; the other keys read
	 * only the target at index 1. Any exception is only logged, and every key returns null.
	 */
	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("addInterstitial")) {
				boolean fullScreen = p_params[1].getAsBool();
				String target = p_params[2].getAsString();
				addInterstitial(fullScreen, target);
			} else if (funKey.equals("loadAd")) {
				Interstitial interstitial = getInterstitial(p_params[1].getAsString());
				if (interstitial != null) interstitial.loadAd();
			} else if (funKey.equals("show")) {
				Interstitial interstitial = getInterstitial(p_params[1].getAsString());
				if (interstitial != null) interstitial.show();
			} else if (funKey.equals("showAsPopupWindow")) {
				Interstitial interstitial = getInterstitial(p_params[1].getAsString());
				if (interstitial != null) interstitial.showAsPopupWindow();
			} else if (funKey.equals("closeAd")) {
				Interstitial interstitial = getInterstitial(p_params[1].getAsString());
				// Unlike removeBanner, closeAd keeps the map entry, so the same target can still
				// be loaded and shown afterwards.
				if (interstitial != null) interstitial.closeAd();
			}
		} catch (Exception e) {
			Log.e("InterstitialManager." + funKey, "" + e.getMessage());
		}

		return null;
	}

	private void addInterstitial(boolean fullScreen, String target) throws Exception {
		if (!isInit) {
			AneEventBroadcast.broadcast(InterstitialManager.onError + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			Interstitial interstitial = getInterstitial(target);
			// A previous interstitial under this target is closed and dropped before the new one
			// is stored.
			if (interstitial != null) {
				interstitial.closeAd();
				map.remove(target);
			}
			map.put(target, new Interstitial(freContext.getActivity(), fullScreen, target));
		} else {
			AneEventBroadcast.broadcast(InterstitialManager.onError + target, "Activity is not running");
		}
	}

	private Interstitial getInterstitial(String target) {
		return map.get(target);
	}

}
