/*
 * Relays status events to AIR through one static FREContext; until initBroadcast stores a context,
 * broadcast only logs a warning and drops the event.
 */
package com.calvoria.ij.h.ane;

import com.adobe.fre.FREContext;
import com.calvoria.ij.h.util.NSLog;

/**
 * 通过context的状态事件通知AIR
 */
public class AneEventBroadcast {
	private static FREContext freContext;

	public static void initBroadcast(FREContext context) {
		freContext = context;
	}

	public static void broadcast(String code, String level) {
		if (freContext == null) {
			NSLog.w("AneEventBroadcast", "no context:" + code);
			return;
		}
		freContext.dispatchStatusEventAsync(code, level);
	}
}
