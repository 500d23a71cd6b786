/*
 * Wraps one ADShow native custom ad for a target. The constructor asks ADShow to create it with
 * the given size, position and load settings, and loadAd, show and closeAd forward to it when it
 * exists. As the ad's listener, it turns close, error and success callbacks into broadcasts named
 * by a NativeCustomManager constant with target appended.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;
import android.view.View;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;

public class NativeCustom implements ADNativeCustomListener{
	private String target;
	private ADShow.ADNativeCustom nativeCustom;
	public NativeCustom(Activity activity, int width, int height, int x, int y, boolean autoRefresh, boolean isHideClose, int loadCount, String target) throws Exception {
		this.target = target;
		nativeCustom = ADShow.getInstance().adNativeCustom(activity, width, height, x, y, autoRefresh, isHideClose, loadCount, target, this);
	}
	public void loadAd(int count){
		if (nativeCustom != null) {
			nativeCustom.loadAd(count);
		}
	}
	public void show(boolean visible) {
		if (nativeCustom != null) {
			nativeCustom.setVisible(visible);
		}
    }
	public void closeAd() {
		if (nativeCustom != null) {
			nativeCustom.destroy();
		}
    }
	@Override
	public void onClose(int type, View nativeView) {
		AneEventBroadcast.broadcast(NativeCustomManager.onClose + target, "");	
	}
	@Override
	public void onError(ADError adError) {
		AneEventBroadcast.broadcast(NativeCustomManager.onError + target,
                adError.getErrorCode() + "," + adError.getErrorMsg());
	}
	
	@Override
	public void onSuccess() {
		AneEventBroadcast.broadcast(NativeCustomManager.onSuccess + target, "");
	}
}
