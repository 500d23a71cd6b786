/*
 * Handles the "aneInits" calls from the AIR side. "initSdk" sets up event broadcasting and
 * initialises ADShow, while "setNativeVersion" passes a version number to ADShow. Arguments are
 * read from index 1 on, and exceptions are logged rather than rethrown.
 */
package com.calvoria.ij.h.ane;

import android.util.Log;

import com.adobe.fre.FREObject;
import com.calvoria.ij.h.ADShow;

public class ADTools extends AneFunction {

	@Override
	protected FREObject execute(FREObject[] p_params) throws Exception {
		try {
			if (funKey.equals("initSdk")) {
				AneEventBroadcast.initBroadcast(freContext);
    
				// 初始化SDK
				initSdk(p_params[1].getAsString(), p_params[2].getAsBool(),
				        p_params[3].getAsBool());

			} else if(funKey.equals("setNativeVersion")){
				setNativeVersion((float)p_params[1].getAsDouble());
			}

		} catch (Exception e) {
			Log.e("ADTools.initSdk", e.getMessage());
		}

		return null;
	}
	// 初始SDK
	private void initSdk(String  mediaCode, boolean isPaid,boolean isDebug) {
		ADShow.setDebug(isDebug);
		// A null or empty media code uses the ADShow.init overload that takes only a context.
		if (mediaCode == null || mediaCode.length() == 0) {
			ADShow.init(freContext.getActivity().getApplicationContext());
		} else {
			ADShow.init(mediaCode, freContext.getActivity().getApplicationContext());
		}

		// Sets the inherited isInit flag, which the ad managers check before adding ads.
		isInit = true;
	}
	
	private void setNativeVersion(float ver){
		ADShow.setNativeVersion(freContext.getActivity().getApplicationContext(), ver);
	}

}
