/*
 * Starts an asynchronous image load into an ImageView, taking the placeholder as a BitmapDrawable
 * and carrying a proxy and a network URL along. The long overload packs its flat arguments into
 * ImageOptions, the middle overload supplies a fresh callback, and the last overload copies the
 * options onto that callback and starts it.
 */
package com.androidquery.callback;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.androidquery.auth.AccountHandle;

import org.apache.http.HttpHost;

/**
 * BitmapAjaxCallback 的图片加载, 预设图以 Drawable 传入, 并带上代理与缓存策略
 */
public class DrawableAjaxCallback extends BitmapAjaxCallback {

	public static void async(Activity act, Context context, ImageView iv, String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, BitmapDrawable preset, int round, float ratio, float anchor, Object progress, AccountHandle ah, int policy, int animation, HttpHost proxy, String networkUrl){
		ImageOptions options = new ImageOptions();
		options.memCache = memCache;
		options.fileCache = fileCache;
		options.targetWidth = targetWidth;
		options.fallback = fallbackId;
		// Only the bitmap inside the drawable is kept; a null drawable means no preset.
		options.preset = preset == null ? null : preset.getBitmap();
		options.round = round;
		options.ratio = ratio;
		options.anchor = anchor;
		options.policy = policy;
		options.animation = animation;
		async(act, context, iv, url, progress, ah, options, proxy, networkUrl);
	}

	public static void async(Activity act, Context context, ImageView iv, String url, Object progress, AccountHandle ah, ImageOptions options, HttpHost proxy, String networkUrl){
		async(act, context, iv, url, progress, ah, options, proxy, networkUrl, new DrawableAjaxCallback());
	}

	public static void async(Activity act, Context context, ImageView iv, String url, Object progress, AccountHandle ah, ImageOptions options, HttpHost proxy, String networkUrl, DrawableAjaxCallback cb){
		cb.url(url).imageView(iv).memCache(options.memCache).fileCache(options.fileCache).targetWidth(options.targetWidth)
				.fallback(options.fallback).preset(options.preset).ratio(options.ratio).anchor(options.anchor)
				.round(options.round).animation(options.animation)
				.progress(progress).auth(ah).policy(options.policy).networkUrl(networkUrl);
		// A null proxy leaves the callback's proxy untouched. Only the host name and port are
		// taken from HttpHost, so its scheme is not passed on.
		if(proxy != null){
			cb.proxy(proxy.getHostName(), proxy.getPort());
		}
		// The Activity is used when one is given; otherwise the plain Context starts the load.
		if(act != null){
			cb.async(act);
		}else{
			cb.async(context);
		}
	}
}
