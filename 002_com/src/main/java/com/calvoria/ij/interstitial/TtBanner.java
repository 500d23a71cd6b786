/*
 * Wraps an ad SDK banner in a view placed inside a host container, using either the SDK's banner
 * ads or its native ads. Each constructor releases prior state, resolves or creates the container
 * and a default height, then calls initBanner. initBanner checks preconditions and the stored app
 * id, creates the SDK loader, and picks native mode when a native position id is configured;
 * otherwise it schedules a banner load. loadAd calls the matching SDK method, whose listener wraps
 * the result in an AdNativeBanner, inserts it and reports to the ADListener. Refresh runs through
 * refreshTask and refreshHandler; release stops refreshes and clears views.
 */
package com.calvoria.ij.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ad.AdSlot2;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.elberix.util.ResourceFinder;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

public class TtBanner extends ABanner{

	/**
	 * Both ids start empty and are filled lazily by getBannerPosId and getNativePosId, which also
	 * set showClose from the slot configuration.
	 */
	private String bannerPosId = "";
	private String nativePosId = "";
	private TTAdNative adNative;
	private TTBannerAd bannerAd;
	private TTNativeAd nativeAd = null;
	/**
	 * Passed to setAdCount in buildSlot; the native listener uses only the first ad returned.
	 */
	private int adCount = 1;
	/**
	 * Selects the SDK call, position id and listener used by loadAd and buildSlot; set by
	 * scheduleLoad (false) and startNativeLoad (true).
	 */
	private boolean nativeMode = false;
	/**
	 * Set true at the start of every loadAd and cleared on success or on the first retryable
	 * error, so such errors reach the listener at most once per load cycle.
	 */
	private boolean awaitingResult = true;

	/**
	 * The private no-argument constructor prevents instances without an activity and container.
	 */
	private TtBanner(){}

	/**
	 * defaultHeight starts at 50dp in pixels and is replaced by the container's explicit height
	 * when positive; for example a height of 150 gives 150, while MATCH_PARENT (-1) and
	 * WRAP_CONTENT (-2) keep the 50dp value.
	 */
	public TtBanner(Activity activity, ViewGroup container, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			// Exceptions from release are only printed, so construction always continues to field
			// setup.
			this.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.bannerContainer = container;
		this.listener = listener;
		this.target = target;
		this.defaultHeight = DeUtil.dip2px(activity, 50);
		if (this.bannerContainer!=null){
			int height = this.bannerContainer.getLayoutParams().height;
			if (height>0){
				this.defaultHeight = height;
			}
		}
		this.initBanner(container);
	}

	/**
	 * A failure during the id lookup or the height read becomes a checked exception; a lookup that
	 * simply returns null is reported later by checkPrecondition in initBanner.
	 */
	public TtBanner(Activity activity, int bannerContainerId, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			this.release();
		} catch (Exception ex) {
			NSLog.e("ad","initBannerTT.destory", ex);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		this.defaultHeight = DeUtil.dip2px(activity, 50);
		if (this.activity!=null) {
			try {
			  this.bannerContainer = (ViewGroup) this.activity.findViewById(bannerContainerId);
			  if (this.bannerContainer!=null){
			  	int height = this.bannerContainer.getLayoutParams().height;
			  	if (height>0){
			  		this.defaultHeight = height;
				}
			  }
			} catch (Exception ex) {
				NSLog.e("ad","initBannerTT", ex);
				this.bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		this.initBanner(this.bannerContainer);
	}

	/**
	 * Creates its own FrameLayout and adds it over the activity content, offset by distance from
	 * the top or bottom edge; isWindow tells release to detach this container from its parent.
	 */
	public TtBanner(Activity activity, BannerPosition position, int distance, boolean autoShow, String target, ADListener listener) throws Exception{
		try {
			this.release();
		} catch (Exception ex) {
			NSLog.e("ad","initBannerTT.destory", ex);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		this.defaultHeight = DeUtil.dip2px(activity, 50);
		if (this.activity!=null) {
			// The container height is fixed at defaultHeight, so no container height is read in
			// this constructor.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
			if (position == BannerPosition.TOP) {
				lp.topMargin = distance;
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			} else {
				lp.bottomMargin = distance;
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			}
			this.bannerContainer = new FrameLayout(activity);
			this.activity.addContentView(this.bannerContainer, lp);
			this.isWindow = true;
		}
		this.initBanner(this.bannerContainer);
	}

	/**
	 * checkPrecondition must run first: it throws when the activity is not running or no container
	 * exists. An empty stored APPID2 value is reported to the listener as an error before any SDK
	 * loader is created.
	 */
	private void initBanner(ViewGroup bannerContainer) throws Exception {
		this.checkPrecondition();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		String appid = sp.getString("APPID2", "");
		if (TsUtil.isEmpty(appid) && this.listener!=null){
			this.listener.onError(new ADError(-1, "网盟AppId空"));
			return;
		}
		isReport = ADShow.isRt(this.activity);
		this.adNative = TTAdSdk.getAdManager().createAdNative(this.activity);
		String nativeId = this.getNativePosId(this.activity);
		// A non-empty native position id switches to native mode and loads at once; otherwise the
		// banner path loads after a 100 ms delay.
		if (nativeId !=null && nativeId.length()>0){
			this.startNativeLoad(nativeId);
			return;
		}
		this.scheduleLoad();
	}

	/**
	 * Cancels any pending refresh, then posts loadAd through the container's message queue 100 ms
	 * later. If posting throws, a shown view is released and a generic checked exception is
	 * raised.
	 */
	private void scheduleLoad() throws Exception{
		this.nativeMode = false;
		this.checkPrecondition();
		try {
			if (refreshHandler!=null){
				refreshHandler.removeCallbacks(refreshTask);
			}
			this.bannerContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, 100);
		} catch (Exception ex) {
			NSLog.e("ad","init", ex);
			if (this.bannerView != null){
				this.release();
			}
			throw new Exception("初始化失败");
		}
	}

	/**
	 * Native loading skips the posting delay and calls loadAd directly on the current thread.
	 */
	private void startNativeLoad(String id){
		this.nativeMode = true;
		this.checkPrecondition();
		loadAd();
	}

	/**
	 * Both modes request 600x90 images with deep-link support and adCount ads. Native mode adds
	 * native type 1 and uses the native id; banner mode uses the banner id.
	 */
	private AdSlot buildSlot(){
		AdSlot.Builder builder = new AdSlot.Builder()
				.setSupportDeepLink(true)
				.setImageAcceptedSize(600, 90)
				.setAdCount(this.adCount);
		String id;
		if (nativeMode){
			id = this.getNativePosId(this.activity);
			builder.setNativeAdType(1);
		}
		else id = this.getBannerPosId(this.activity);
		builder.setCodeId(id);
		return builder.build();
	}

	@Override
	public void setRefresh(int refresh) {
		if (refresh == this.refresh)return;
		this.refresh = refresh;
		if (refresh<30 && refresh!=0){//刷新的时间间隔，最低30秒，最高120秒
			this.refresh = 30;
		}
		if (refresh>120){
			this.refresh = 120;
		}
		// Only acts while a view is shown. Banner mode tears the ad down and reloads so the new
		// interval reaches setSlideIntervalTime; isWindow is cleared around release so a window
		// container stays attached. Native mode only reschedules refreshTask.
		if (bannerView!=null){
			if (!nativeMode){
				boolean window = this.isWindow;
				try {
					this.isWindow = false;
					this.release();
				} catch (Exception ex) {
				}
				this.isWindow = window;
				this.loadAd();
			}
			else{
				this.refreshHandler.removeCallbacks(refreshTask);
				if (this.refresh > 0){
					this.refreshHandler.postDelayed(refreshTask, this.refresh*1000);
				}
			}
		}
	}

	@Override
	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
		if (bannerView!=null){
			try {
				if (bannerView instanceof AdNativeBanner) {
					((AdNativeBanner) bannerView).buttonView.setVisibility(showClose?View.VISIBLE:View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				NSLog.e("ad","banner setShowClose:",ex);
			}
		}
	}

	@Override
	public void loadAd(){
		if (refreshHandler!=null){
			refreshHandler.removeCallbacks(refreshTask);
		}
		if (!TsUtil.isValidActivity(activity)){
			if (this.listener!=null){
				this.listener.onError(new ADError(-1, "Activity is not running"));
			}
			return;
		}
		this.awaitingResult = true;
		if (adNative!=null){
			if (nativeMode){
				if (isReport)ReportUtil.reportRequest(activity, 2, 10, this.getNativePosId(activity));
				adNative.loadNativeAd(buildSlot(), new NativeLoadListener());
			}
			else{
				if (isReport)ReportUtil.reportRequest(activity, 2, 0, this.getBannerPosId(activity));
				adNative.loadBannerAd(buildSlot(), new BannerLoadListener());
			}
		}
	}

	@Override
	public void removeBanner() {
		try {
			this.release();
		} catch (Exception e) {
			NSLog.e("ad", "remove banner", e);
		}
	}

	@Override
	public void setVisible(boolean autoShow){
		this.autoShow = autoShow;
		if (isReport && autoShow){
			if (nativeMode)ReportUtil.reportExposured(activity, 2, 10, this.getNativePosId(activity));
			else ReportUtil.reportExposured(activity, 2, 0, this.getBannerPosId(activity));
		}
		if (this.bannerContainer!=null){
			this.bannerContainer.setVisibility(autoShow?View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void setBackgroupColor(String bgColor) {
		// An empty colour becomes fully transparent; strings Color.parseColor rejects are ignored,
		// though they stay stored in defaultBgColor.
		this.defaultBgColor = TsUtil.isEmpty(bgColor)?"#00000000":bgColor;
		if (this.bannerView!=null){
			try {
				this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void setTitleFontSize(float sp){
		this.titleFontSize  = sp;
		if (this.bannerView!=null){
			if (this.bannerView instanceof AdNativeBanner){
				((AdNativeBanner)bannerView).setTitleFontSize(sp);
			}
		}
	}
	@Override
	public void setTitleColor(String color) {
		// Stored for later native views and applied to the current AdNativeBanner if one is shown.
		this.titleColor = color;
		if (this.bannerView!=null){
			if (this.bannerView instanceof AdNativeBanner){
				((AdNativeBanner)bannerView).setTitleColor(color);
			}
		}
	}

	@Override
	public void setSubtitleFontSize(float sp){
		// Same pattern as the title size: kept for the next native view and applied now only to an
		// AdNativeBanner.
		this.subtitleFontSize  = sp;
		if (this.bannerView!=null){
			if (this.bannerView instanceof AdNativeBanner){
				((AdNativeBanner)bannerView).setSubtitleFontSize(sp);
			}
		}
	}
	@Override
	public void setSubtitleColor(String color) {
		// Stored subtitle colour, applied to the current AdNativeBanner if present.
		this.subtitleColor = color;
		if (this.bannerView!=null){
			if (this.bannerView instanceof AdNativeBanner){
				((AdNativeBanner)bannerView).setSubtitleColor(color);
			}
		}
	}

	/**
	 * Stops pending refreshes and stops the SDK banner carousel with a slide interval of 0 before
	 * dropping it. The container is emptied; a window container is detached from its parent only
	 * when a view was showing. The container reference itself is kept.
	 */
	private void release(){
		if (refreshHandler!=null){
			refreshHandler.removeCallbacks(refreshTask);
		}
		if (this.bannerAd!=null){
			this.bannerAd.setSlideIntervalTime(0);
			this.bannerAd = null;
		}
		if (this.bannerContainer!=null){
			this.bannerContainer.removeAllViews();
			if (this.bannerView!=null){
				if (this.isWindow){
					ViewGroup parentView = (ViewGroup) this.bannerContainer.getParent();
					if (parentView!=null){
						parentView.removeView(this.bannerContainer);
					}
				}
				this.bannerView = null;
			}
		}
	}

	/**
	 * Notifies the listener, logs, and then throws the checked Exception through sneakyThrow, so
	 * methods such as startNativeLoad that declare no exception still propagate it.
	 */
	private void checkPrecondition(){
		if (!TsUtil.isValidActivity(activity)){
			if (this.listener!=null){
				this.listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception ex = new Exception("Activity is not running");
			NSLog.e("ad", "adbannerTT.precondition",  ex);
			throw sneakyThrow(ex);
		}
		if (this.bannerContainer==null){
			if (this.listener!=null){
				this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception ex = new Exception("广告位置容器不能为null");
			NSLog.e("ad", "adbannerTT.precondition", ex);
			throw sneakyThrow(ex);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * Returns every descendant in depth-first pre-order, without the root; a view that is not a
	 * ViewGroup gives an empty list.
	 */
	private List<View> collectChildViews(View view){
		List<View> lst = new ArrayList<>();
		if (view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			for (int i=0; i<vg.getChildCount(); i++){
				View child = vg.getChildAt(i);
				lst.add(child);
				lst.addAll(collectChildViews(child));
			}
		}
		return lst;
	}

	/**
	 * Shared by the download listener and both click handlers, which show a "still downloading"
	 * toast when the ad is clicked again during a download.
	 */
	private boolean downloading = false;
	class DownloadStatusListener implements TTAppDownloadListener{
		@Override
		public void onIdle() {
			downloading = false;
		}
		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			// Progress callbacks repeat, so the toast is shown only on the first active callback
			// of each download run.
			if (!downloading){
				downloading = true;
				TsUtil.showToast(activity, "下载中...");
			}
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			TsUtil.showToast(activity, "下载暂停");
			downloading = false;
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			TsUtil.showToast(activity, "下载失败");
			downloading = false;
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			TsUtil.showToast(activity, "下载完成");
			downloading = false;
		}
		@Override
		public void onInstalled(String fileName, String appName) {
		}
	}

	class BannerLoadListener implements TTAdNative.BannerAdListener{
		/**
		 * Error code 20001 reaches the listener only once per load via awaitingResult; every other
		 * code is forwarded each time. Banner errors schedule no retry.
		 */
		@Override
		public void onError(int code, String message) {
			NSLog.e("ad", "adbannerTT.onError", new Exception(code+","+message));
			if (isReport)ReportUtil.reportRequestError(activity, 2, 0, getBannerPosId(activity), message);
			if (code==20001){
				if (listener!=null && awaitingResult){
					awaitingResult = false;
					listener.onError(new ADError(code, message));
				}
			}
			else {
				if (listener!=null){
					listener.onError(new ADError(code, message));
				}
			}
		}

		@Override
		public void onBannerAdLoad(TTBannerAd ad) {
			if (ad == null) {
				return;
			}
			if (bannerAd!=null){
				bannerAd.setSlideIntervalTime(0);
			}
			bannerAd = ad;
			final View view = ad.getBannerView();
			if (view==null){
				if (listener!=null){
					listener.onError(new ADError(-1, "onNoAD"));
				}
				return;
			}
			awaitingResult = false;
			if (isReport)ReportUtil.reportRequestSucc(activity, 2, 0, getBannerPosId(activity));
			try {
				// Hides the first ImageView in the ad whose drawable state equals that of the
				// tt_dislike_icon resource. Any exception during the search, such as a missing
				// resource or a null drawable, is printed and the load continues.
				int id = ResourceFinder.getInstance(activity).getDrawableId("tt_dislike_icon");
				Drawable drawable = ContextCompat.getDrawable(activity, id);
				if (drawable!=null){
					Drawable.ConstantState state = drawable.getConstantState();
					if (state!=null){
						List<View> clist = collectChildViews(view);
						for (View child : clist){
							if (!(child instanceof ImageView))continue;
							ImageView imageView = (ImageView)child;
							Drawable draw = imageView.getDrawable();
							Drawable.ConstantState currState = draw.getCurrent().getConstantState();
							if (state.equals(currState)){
								child.setVisibility(View.GONE);
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Converts seconds to milliseconds, for example 30 to 30000; with refresh 0 the SDK is
			// given 0.
			ad.setSlideIntervalTime(refresh*1000);
			if (bannerContainer!=null){
				bannerContainer.removeAllViews();
			}
			// The close button is removed and re-added after the ad view, keeping its original
			// layout params, so it is drawn above the ad.
			AdNativeBanner custombanner = new AdNativeBanner(activity);
			custombanner.setHeight(defaultHeight);
			TextView closeBtn = custombanner.buttonView;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeBtn.getLayoutParams();
			custombanner.removeView(closeBtn);
			custombanner.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			custombanner.addView(closeBtn, lp);
			closeBtn.setVisibility(showClose ? View.VISIBLE : View.GONE);
			// This passes the native ad field, which is null unless an earlier native load set it.
			closeBtn.setOnClickListener(new CloseClickListener(custombanner, nativeAd));
			bannerView = custombanner;
			// A container with a fixed height is filled completely; MATCH_PARENT or WRAP_CONTENT
			// containers get defaultHeight, so a wrapping container does not collapse.
			if (bannerContainer.getLayoutParams().height!=ViewGroup.LayoutParams.MATCH_PARENT && bannerContainer.getLayoutParams().height!=ViewGroup.LayoutParams.WRAP_CONTENT) {
				bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			else{
				bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
			}
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception ignored) {
			}
			// Applies autoShow to the container and sends an exposure report when it is true.
			setVisible(autoShow);
			if (listener!=null){
				listener.onSuccess();
			}
			// Download and click listeners are attached after the listener has already received
			// onSuccess.
			ad.setDownloadListener(new DownloadStatusListener());
			ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
				@Override
				public void onAdClicked(View view, int type) {
					if (type == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading){
						TsUtil.showToast(activity, "正在努力下载，请稍候");
					}
					if (isReport)ReportUtil.reportClick(activity, 2, 0, getBannerPosId(activity));
				}

				@Override
				public void onAdShow(View view, int type) {
				}
			});
		}
	}

	class NativeLoadListener implements TTAdNative.NativeAdListener{
		@Override
		public void onError(int code, String message) {
			refreshHandler.removeCallbacks(refreshTask);
			if (isReport)ReportUtil.reportRequestError(activity, 2, 10, getNativePosId(activity), message);
			if (code==20001 || code==40020 || code<=0){
				if (listener!=null && awaitingResult){
					awaitingResult = false;
					listener.onError(new ADError(code, message));
				}
				int delay = 30;
				if (code==40020)delay=1800;
				else if (code==-8)delay=60;
				try {
					refreshHandler.postDelayed(refreshTask, delay*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				if (listener!=null && activity!=null){
					listener.onError(new ADError(code, message));
				}
			}
		}

		@Override
		public void onNativeAdLoad(List<TTNativeAd> ads) {
			// An empty result retries after 30000 ms without notifying the listener and without
			// clearing awaitingResult.
			if (ads==null || ads.size()==0){
				try {
					refreshHandler.removeCallbacks(refreshTask);
					refreshHandler.postDelayed(refreshTask, 30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			awaitingResult = false;
			if (isReport)ReportUtil.reportRequestSucc(activity, 2, 10, getNativePosId(activity));
			nativeAd = ads.get(0);
			if (bannerContainer!=null){
				bannerContainer.removeAllViews();
			}
			TTImage icon = nativeAd.getIcon();
			List<String> imageList = new ArrayList<>();
			// With a valid icon, the view uses the icon, title and description with the stored
			// text styles; otherwise it falls back to the first valid large image.
			if (icon!=null && icon.isValid()){
				imageList.add(icon.getImageUrl());
			}
			AdNativeBanner custombanner = new AdNativeBanner(activity);
			custombanner.setHeight(defaultHeight);
			if (imageList.size()>0){
				custombanner.setImages(imageList);
				custombanner.setTitle(nativeAd.getTitle());
				custombanner.setText(nativeAd.getDescription());
				custombanner.setTitleFontSize(titleFontSize);
				custombanner.setSubtitleFontSize(subtitleFontSize);
				custombanner.setTitleColor(titleColor);
				custombanner.setSubtitleColor(subtitleColor);
			}
			else if (nativeAd.getImageList()!=null && !nativeAd.getImageList().isEmpty()) {
				TTImage img = nativeAd.getImageList().get(0);
				if (img != null && img.isValid()) {
					custombanner.setBigImage(img.getImageUrl());
				}
			}
			custombanner.setLogoImage(nativeAd.getAdLogo());
			custombanner.buttonView.setVisibility(showClose?View.VISIBLE:View.GONE);
			custombanner.buttonView.setOnClickListener(new CloseClickListener(custombanner, nativeAd));
			// Download-type ads are given the activity and a DownloadStatusListener; other
			// interaction types need no setup.
			switch (nativeAd.getInteractionType()) {
				case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
					nativeAd.setActivityForDownloadApp(activity);
					nativeAd.setDownloadListener(new DownloadStatusListener());
					break;
				default:
					break;
			}
			bannerView = custombanner;
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception ignored) {
			}
			// The drawable named by defaultBgImage is shown as the big image, stretched with
			// FIT_XY; any exception here is printed and the view is still added.
			try {
				int resid = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);
				custombanner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
				custombanner.setBigImage(resid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Native views always get defaultHeight, whatever the container's own height setting.
			bannerContainer.addView(custombanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
			// The whole banner is registered as both the clickable view and the creative view.
			List<View> clicks = new ArrayList<>();
			clicks.add(bannerView);
			List<View> creats = new ArrayList<>();
			creats.add(bannerView);
			nativeAd.registerViewForInteraction((ViewGroup) bannerView, clicks, creats, new TTNativeAd.AdInteractionListener() {
				@Override
				public void onAdClicked(View view, TTNativeAd ad) {
					if (ad != null) {
						if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading){
							TsUtil.showToast(activity, "正在努力下载，请稍候");
						}
						if (isReport)ReportUtil.reportClick(activity, 2, 10, getNativePosId(activity));
					}
				}
				@Override
				public void onAdCreativeClick(View view, TTNativeAd ad) {
				}

				@Override
				public void onAdShow(TTNativeAd ad) {
				}
			});
			// Native ads refresh only through this handler, unlike banners, which use the SDK
			// slide interval.
			refreshHandler.removeCallbacks(refreshTask);
			if (refresh>0){
				refreshHandler.postDelayed(refreshTask, refresh*1000);
			}
			if (listener!=null && activity!=null){
				listener.onSuccess();
			}
			// The container is shown only when autoShow is set; otherwise it keeps its current
			// visibility.
			if (autoShow){
				setVisible(true);
			}
		}
	}

	/**
	 * Notifies onClose, then releases the banner; if either step throws, release is tried once
	 * more.
	 */
	class CloseClickListener implements View.OnClickListener {
		private TTNativeAd nativeAd;
		private ViewGroup container;
		private CloseClickListener(ViewGroup container, TTNativeAd nativeAd){
			this.container = container;
			this.nativeAd = nativeAd;
		}
		@Override
		public void onClick(View view) {
			try {
				if (listener!=null){
					listener.onClose();
				}
				release();
			} catch (Exception ex) {
				NSLog.e("ad", "adnativecustombannerTT.closedClick", ex);
				try {
					release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The id is cached after the first non-empty result; an empty result is looked up again on
	 * each call. On the first successful lookup, showClose is taken from the slot: 1 gives true,
	 * anything else false, replacing an earlier setShowClose value.
	 */
	private String getBannerPosId(Context context){
		if (TextUtils.isEmpty(bannerPosId)){
			bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 2);
			if (TextUtils.isEmpty(bannerPosId)){
				NSLog.e("ad", "广告条ID空", new Exception("2->0-> null"));
			}
			else{
				AdSlot2 slot2 = ADShow.getInstance().getSlot(context, 10, target, 2);
				if (slot2!=null){
					showClose = (slot2.getShowClose()==1)?true:false;
				}
			}
		}
		return bannerPosId;
	}

	/**
	 * Same caching and showClose rule as getBannerPosId; an empty id is logged at info level only.
	 */
	private String getNativePosId(Context context){
		if (TextUtils.isEmpty(nativePosId)){
			nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 2);
			if (TextUtils.isEmpty(nativePosId)){
				NSLog.i("ad", "广告条ID空 2->10-> null");
			}
			else{
				AdSlot2 slot2 = ADShow.getInstance().getSlot(context, 10, target, 2);
				if (slot2!=null){
					showClose = (slot2.getShowClose()==1)?true:false;
				}
			}
		}
		return nativePosId;
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created this object. Messages 0 and -1 reschedule refreshTask only when no view is shown or
	 * in native mode; message 1 reloads the ad.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 0:
			case -1:
				// Reschedules only when refresh is above 0; otherwise the refresh chain ends here.
				if (bannerView==null || nativeMode) { //未加载成功或原生模式时，重新计划刷新
					try {
						refreshHandler.removeCallbacks(refreshTask);
						if (refresh>0){
							refreshHandler.postDelayed(refreshTask, refresh*1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
				if (adNative!=null){
					if (TsUtil.isValidActivity(activity)){
						loadAd();
					}
				}
				break;
			}
		}
	};

	/**
	 * Skips the refresh when the activity is gone. Otherwise it checks the process importance on a
	 * new thread and reports back as message 1 for foreground, 0 for background, or -1 on failure.
	 * If the package is not in the process list, no message is sent and refreshing stops.
	 */
	private Runnable refreshTask = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			boolean invalid = false;
			if (activity==null || activity.isFinishing()){
				invalid = true;
			}
			if (!invalid && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()){
				invalid = true;
			}
			if (adNative!=null && !invalid){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// getRunningAppProcesses can return null; the resulting exception
							// takes the catch branch and sends -1.
							ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
							List<ActivityManager.RunningAppProcessInfo> tasksInfo = am.getRunningAppProcesses();
							for(ActivityManager.RunningAppProcessInfo info : tasksInfo) {
								if (info.processName.equals(activity.getPackageName())) {
									// Only foreground or visible importance triggers a reload.
									if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
											 info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE){//APP is in foreground, load ad
										refreshHandler.sendEmptyMessage(1);
									}
									else {//APP is in background
										refreshHandler.sendEmptyMessage(0);
									}
									break;
								}
							}
						} catch (Exception ex) {
							refreshHandler.sendEmptyMessage(-1);
						}
					}
				}).start();
			}
		}
	};

}
