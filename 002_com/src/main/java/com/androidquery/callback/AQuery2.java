/*
 * Captures the cache policy and proxy host set through the chained setters and passes them, with
 * the current view, to DrawableAjaxCallback.async for image loads. A load runs only when the
 * current view is an ImageView; otherwise nothing is sent and this instance is returned. After
 * each dispatch, reset puts the policy back to 0, but the proxy host is kept.
 */
package com.androidquery.callback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;

import org.apache.http.HttpHost;

public class AQuery2 extends AQuery {

	/**
	 * Sent with the next image request only, since reset sets it back to 0.
	 */
	private int requestPolicy = 0;
	private HttpHost proxyHost;
	/**
	 * Set only by the constructors that take an Activity, so it stays null when built from a View
	 * or Context, and that null is passed to async.
	 */
	private Activity activity;
	
	public AQuery2(Activity act){
		super(act);
		activity = act;
	}
	
	public AQuery2(View root) {
		super(root);
	}
	
	public AQuery2(Context context) {
		super(context);
	}
	
	public AQuery2(Activity act, View root) {
		super(act, root);
		activity = act;
	}
	
	/**
	 * Sets the cache policy used for the next image request.
	 */
	@Override
	public AQuery policy(int policy){
		this.requestPolicy = policy;
		return super.policy(policy);
	}
	  
	/**reset policy to 0*/
	@Override
	protected void reset(){
		super.reset();
		// Clearing here stops one request's policy from carrying over to the next.
		requestPolicy = 0;
	}
	
	@Override
	public AQuery proxy(String host, int port){
		// Not cleared by reset, so every later image load from this instance uses this proxy.
		proxyHost = new HttpHost(host, port);
		return super.proxy(host, port);
	}
	
	protected AQuery loadImageFromBitmap(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, Bitmap preset, int round, float ratio, int animation, String namespace){
		if(view instanceof ImageView){
			// The preset bitmap is wrapped as a BitmapDrawable before being passed along.
			DrawableAjaxCallback.async(activity, getContext(), (ImageView) view, url, memCache, fileCache, targetWidth, fallbackId, new BitmapDrawable(preset), round, ratio, Float.MAX_VALUE, progress, ah, requestPolicy, animation, proxyHost, namespace);
			reset();
		}

		return this;
	}
	
	protected AQuery loadImageWithOptions(String url, ImageOptions options, String namespace){
		
		if(view instanceof ImageView){
			DrawableAjaxCallback.async(activity, getContext(), (ImageView) view, url, progress, ah, options, proxyHost, namespace);
			reset();
		}

		return this;
	}
	
	/**
	 * Same as the options path, but also hands the caller's DrawableAjaxCallback to async.
	 */
	public AQuery image(String url, ImageOptions options, String namespace, DrawableAjaxCallback cb){

		if(view instanceof ImageView){

			DrawableAjaxCallback.async(activity, getContext(), (ImageView) view, url, progress, ah, options, proxyHost, namespace, cb);
			reset();
		}

		return this;
	}
	
	@Override
	protected AQuery image(String url, ImageOptions options, String namespace){
		return loadImageWithOptions(url, options, namespace);
	}
	
	@Override
	protected AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, Bitmap preset, int round, float ratio, int animation, String namespace){
		return loadImageFromBitmap(url, memCache, fileCache, targetWidth, fallbackId, preset, round, ratio, animation, namespace);
	}
}
