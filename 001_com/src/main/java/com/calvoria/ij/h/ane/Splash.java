/*
 * Wraps a splash ad created directly through ADShow with no container or skip view; the two
 * constructors differ only in passing isFitXY. Callbacks become broadcasts named by a
 * SplashManager constant with target appended, except onTick, which does nothing.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;

public class Splash implements ADSplashListener {
	private String target;
	private ADShow.ADSplash splash;

	public Splash(Activity activity, int fetchDelay, String target) throws Exception {
		this.target = target;
		splash = ADShow.getInstance().addSplash(activity, null, null, fetchDelay, this);
	}
	public Splash(Activity activity, int fetchDelay, String target, boolean isFitXY) throws Exception {
		this.target = target;
		splash = ADShow.getInstance().addSplash(activity, null, null, fetchDelay, isFitXY, this);
	}

	@Override
	public void onError(ADError adError) {
		AneEventBroadcast.broadcast(SplashManager.onError + target,
				adError.getErrorCode() + "," + adError.getErrorMsg());
	}

	@Override
	public void onSuccess() {
		AneEventBroadcast.broadcast(SplashManager.onSuccess + target, "");
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}

	@Override
	public void onDismissed() {
		AneEventBroadcast.broadcast(SplashManager.onDismiss + target, "");
	}

	@Override
	public void onClicked() {
		AneEventBroadcast.broadcast(SplashManager.onClick + target, "");
	}
}
