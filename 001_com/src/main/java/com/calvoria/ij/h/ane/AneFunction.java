/*
 * Base class for the functions AIR calls. call stores the context, reads the first argument as the
 * sub-command key into funKey, and then passes all arguments to execute. Any exception is logged
 * and the call returns null.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;

/**
 * ANE函数基类：第一个参数为函数key
 */
public abstract class AneFunction implements FREFunction {
	// sdk是否已初始化（ADTools.initSdk设置）
	protected static boolean isInit = false;

	protected FREContext freContext;
	protected String funKey = "";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		freContext = context;
		try {
			// args[0] stays in the array, so subclasses read their own arguments starting at index
			// 1.
			funKey = args[0].getAsString();
			return execute(args);
		} catch (Exception e) {
			NSLog.e("AneFunction", getClass().getSimpleName() + "." + funKey, e);
		}
		return null;
	}

	protected abstract FREObject execute(FREObject[] p_params) throws Exception;

	protected boolean isValidActivity(Activity activity) {
		return TsUtil.isValidActivity(activity);
	}
}
