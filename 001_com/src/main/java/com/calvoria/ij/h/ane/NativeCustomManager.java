/*
 * Dispatches the "nativeCustom" calls from the AIR side by sub-function key and keeps one
 * NativeCustom per target string in a map. addNativeCustom creates or replaces the ad for a
 * target. loadAd, setVisible and destory look the target up and do nothing if it is unknown.
 * Parameters are read by position from index 1, and exceptions, including one thrown by the
 * NativeCustom constructor, are logged and not rethrown.
 */
package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class NativeCustomManager extends AneFunction {

	/**
	 * Event name prefixes with the target appended, so a success for target "a" becomes
	 * "ad_nativecustom_onSuccessa".
	 */
	public final static String onSuccess = "ad_nativecustom_onSuccess";
	public final static String onError = "ad_nativecustom_onError";
	public final static String onClose = "ad_inativecustom_onClose";

	/**
	 * Keyed by target; a second addNativeCustom for the same target replaces the entry.
	 */
	private Map<String, NativeCustom> map = new HashMap<String, NativeCustom>();

	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("addNativeCustom")) {
				int width = p_params[1].getAsInt();
				int height = p_params[2].getAsInt();
				int x = p_params[3].getAsInt();
				int y = p_params[4].getAsInt();
				boolean autoRefresh = p_params[5].getAsBool();
				boolean isHideClose = p_params[6].getAsBool();
				int loadCount = p_params[7].getAsInt();
				String target = p_params[8].getAsString();
				addCustom(width, height, x, y, autoRefresh, isHideClose,loadCount, target);
			} else if (funKey.equals("loadAd")) {
				int loadCount = p_params[1].getAsInt();
				String target = p_params[2].getAsString();
				loadAd(loadCount, target);
			} else if (funKey.equals("setVisible")) {
				boolean visible = p_params[1].getAsBool();
				String target = p_params[2].getAsString();
				showAd(visible, target);
			} else if (funKey.equals("destory")) {
				String target = p_params[1].getAsString();
				closeAd(target);
			}
		} catch (Exception e) {
			Log.e("ADTools.initSdk", e.getMessage());
		}

		return null;
	}

	private void addCustom(int width, int height, int x, int y, boolean autoRefresh, boolean isHideClose, int loadCount, String target) throws Exception {

		// If initSdk has not run or the host activity is not valid, an error is broadcast instead
		// of creating an ad.
		if (!isInit) {
			AneEventBroadcast.broadcast(NativeCustomManager.onError + target, "sdk not init");
		} else if (isValidActivity(freContext.getActivity())) {
			NativeCustom nativeCustom = getNativeCustom(target);
			// An existing ad for this target is destroyed and removed before its replacement is
			// created.
			if (nativeCustom != null) {
				nativeCustom.closeAd();
				map.remove(target);
			}
			NativeCustom custom = new NativeCustom(freContext.getActivity(), width, height, x, y, autoRefresh, isHideClose,loadCount, target);
			map.put(target, custom);
		} else {
			AneEventBroadcast.broadcast(NativeCustomManager.onError + target, "Activity is not running");
		}
	}

	private void loadAd(int loadCount, String target){
		NativeCustom nativeCustom = getNativeCustom(target);
		if (nativeCustom != null) {
			nativeCustom.loadAd(loadCount);
		}
	}
	private void showAd(boolean visible,String target){
		NativeCustom nativeCustom = getNativeCustom(target);
		if (nativeCustom != null) {
			nativeCustom.show(visible);
		}
	}
	private void closeAd(String target){
		NativeCustom nativeCustom = getNativeCustom(target);
		if (nativeCustom != null) {
			nativeCustom.closeAd();
		}
	}
	private NativeCustom getNativeCustom(String target){
		return map.get(target);
	}

}
