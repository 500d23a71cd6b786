/*
 * Wraps one interstitial created through ADShow and turns its callbacks into AIR status events
 * whose names end with the target. Each control call is skipped when ADShow returned no
 * interstitial.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;

public class Interstitial implements ADListener {
	private String target;
	private ADShow.ADInterstitial interstitial;

	public Interstitial(Activity activity, boolean fullScreen, String target) throws Exception {
		this.target = target;
		// Registering this object as the listener routes the interstitial's callbacks to the
		// methods below; exceptions propagate to InterstitialManager.
		interstitial = ADShow.getInstance().addInterstitial(activity, fullScreen, target, this);
	}
	public void loadAd() {
		if (interstitial != null) interstitial.loadAd();
	}
	public void show() {
		if (interstitial != null) interstitial.show();
	}
	public void showAsPopupWindow() {
		if (interstitial != null) interstitial.showAsPopupWindow();
	}
	public void closeAd() {
		if (interstitial != null) interstitial.closeAd();
	}
	/**
	 * The level holds "code,message" taken from the ADError.
	 */
	@Override
	public void onError(ADError adError) {
		AneEventBroadcast.broadcast(InterstitialManager.onError + target,
				adError.getErrorCode() + "," + adError.getErrorMsg());
	}
	@Override
	public void onSuccess() {
		AneEventBroadcast.broadcast(InterstitialManager.onSuccess + target, "");
	}
	@Override
	public void onClose() {
		AneEventBroadcast.broadcast(InterstitialManager.onClose + target, "");
	}
}
