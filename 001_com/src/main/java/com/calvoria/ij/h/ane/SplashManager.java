/*
 * Handles the "splash" calls from the AIR side. "addSplash" reads the fetch delay, target and
 * stretch flag and starts a splash activity. The constants here name the events that the splash
 * activity and Splash broadcast.
 */
package com.calvoria.ij.h.ane;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREObject;

public class SplashManager extends AneFunction {

	/**
	 * Event name prefixes; the caller's target is appended, so target "main" gives
	 * "ad_splash_dismissmain".
	 */
	public final static String onSuccess = "ad_splash_onSuccess";
	public final static String onError = "ad_splash_onError";
	public final static String onDismiss = "ad_splash_dismiss";
	public final static String onClick = "ad_splash_onClick";

	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("addSplash")) {
				int fetchDelay = p_params[1].getAsInt();
				String target = p_params[2].getAsString();
				boolean isFitXY = p_params[3].getAsBool();
				addSplash(fetchDelay, target, isFitXY);
			}

		} catch (Exception e) {
			Log.e("ADTools.initSdk", e.getMessage());
		}

		return null;
	}
	
	private void addSplash(int fetchDelay, String target, boolean isFitXY) {
        // If initSdk has not run, or the host activity is not valid, the onError event is
        // broadcast with "sdk not init" or "Activity is not running".
        if (!isInit) {
            AneEventBroadcast.broadcast(SplashManager.onError + target, "sdk not init");
        } else if (isValidActivity(freContext.getActivity())) {
        	// isFitXY selects ADSplashActivity, otherwise ADSplashNotStretchActivity. Both get the
        	// same "target" and "fetchDelay" extras, which the activity reads in onCreate.
        	if (isFitXY) {
        		Intent intent = new Intent(freContext.getActivity(),
                        ADSplashActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("target", target);
                bundle.putInt("fetchDelay", fetchDelay);
                intent.putExtras(bundle);
                freContext.getActivity().startActivity(intent);
			} else {
				 Intent intent = new Intent(freContext.getActivity(),
	                        ADSplashNotStretchActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putString("target", target);
	                bundle.putInt("fetchDelay", fetchDelay);
	                intent.putExtras(bundle);
	                freContext.getActivity().startActivity(intent);
			}      
        } else {
            AneEventBroadcast.broadcast(SplashManager.onError + target, "Activity is not running");
        }
    }

}
