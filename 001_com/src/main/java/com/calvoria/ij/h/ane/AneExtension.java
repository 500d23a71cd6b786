/*
 * Entry point of the AIR extension. initialize and dispose only log. Each createContext call
 * builds a new AneExtensionContext and makes it the static broadcast target, so the most recently
 * created context receives all later events.
 */
package com.calvoria.ij.h.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.calvoria.ij.h.util.NSLog;

/**
 * AIR加载的扩展入口：创建AneExtensionContext
 */
public class AneExtension implements FREExtension {
	private static final String TAG = "AneExtension";

	@Override
	public void initialize() {
		NSLog.i(TAG, "initialize");
	}

	@Override
	public FREContext createContext(String contextType) {
		NSLog.i(TAG, "createContext:" + contextType);
		AneExtensionContext context = new AneExtensionContext();
		// initSdk之前的事件（如"sdk not init"）也能送达
		AneEventBroadcast.initBroadcast(context);
		return context;
	}

	@Override
	public void dispose() {
		NSLog.i(TAG, "dispose");
	}
}
