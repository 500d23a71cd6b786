/*
 * Wraps a banner ad slot that first tries a self-rendered native ad and, when that slot has no id
 * or its first load finds no ad, falls back to the SDK's standard banner view. A constructor
 * resolves the container and its height. initBanner then picks the native path (loadNativeAd) or
 * the banner path (initAd, then loadAd). The native path refreshes itself: refreshRunnable checks
 * on a worker thread whether the app process is foreground or visible and messages the handler,
 * which reloads or reschedules. The flags nativeLoading and nativeFallbackPending, shared by the
 * listeners, decide which path later loads take and whether a failure reaches the caller's
 * listener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * banner包装类
 * 包含原生自渲染与banner过渡
 */
public class NativeBannerAd extends ABanner{
	/**
	 * Cached slot ids start empty; a lookup that returns empty is not cached, so the next fetch
	 * asks ADShow again.
	 */
	private String cachedPosId = "";
	private String cachedNativePosId = "";
	private NativeUnifiedAD nativeAd;
	private NativeUnifiedADData nativeData = null;
	private int adCount = 1;//原生自渲染每次回调个数，默认一个
	/**
	 * True while this instance runs the native path; loadAd and setVisible use it to choose the
	 * native or banner request, and initAd clears it for good once the banner fallback starts.
	 */
	private boolean nativeLoading = false;
	private boolean nativeFallbackPending = true;//原生自渲染尚未获得广告时失败,则加载普通banner
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the instance; the worker thread in refreshRunnable reports back here with message codes -1,
	 * 0 or 1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 不在前台或检测失败
			case -1:
			// For -1 (process check threw) and 0 (background) no ad is loaded; the refresh is only
			// rescheduled, and only when the current view is not the SDK banner, which keeps its
			// own refresh. With refresh 45 the check runs again after 45000 ms.
			case 0:
				if(bannerView == null || !(bannerView instanceof UnifiedBannerView)){
					try {
						handler.removeCallbacks(refreshRunnable);
						if(NativeBannerAd.this.refresh > 0){
							handler.postDelayed(refreshRunnable, NativeBannerAd.this.refresh * 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// 在前台
			case 1:
				// Foreground: request a new native ad, but only if the activity is still valid,
				// since the check ran asynchronously and the activity may have finished.
				if(nativeAd != null && TsUtil.isValidActivity(activity)){
					nativeAd.loadData(adCount);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Attached to each bound native ad in showNativeBanner; it handles errors and clicks on the
	 * displayed native view.
	 */
	private NativeADEventListener nativeEventListener = new NativeADEventListener() {
		@Override
		public void onADStatusChanged() {

		}

		@Override
		public void onADExposed() {

		}

		@Override
		public void onADError(AdError error) {
			// Any pending refresh is cancelled first, so every case below either posts exactly one
			// new retry or stops refreshing.
			handler.removeCallbacks(refreshRunnable);
			if(isReport){
				ReportUtil.reportRequestError(activity, 1, 10, fetchNativePosId(activity), error.getErrorMsg());
			}
			//以秒为单位的重试延迟，5005延迟半小时加载
			int delaySeconds = 30;
			// The error code sets the retry delay in seconds: 5005 waits 1800 s, 5009 waits 60 s,
			// and 5004, 3001 and 3003 keep the 30 s default.
			switch (error.getErrorCode()) {
			case 5005:
				delaySeconds = 30 * 60;
				break;
			case 5009:
				delaySeconds = 60;
				break;
			case 5004:
				break;
			case 3001:
				break;
			case 3003:
				break;
			// Any other code goes to the caller's listener and returns without posting a retry, so
			// native refreshing stops until loadAd is called.
			default:
				if(listener != null && activity != null){
					listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
				}
				return;
			}
			try {
				handler.postDelayed(refreshRunnable, delaySeconds * 1000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void onADClicked() {
			if(isReport){
				ReportUtil.reportClick(activity, 1, 10, fetchNativePosId(activity));
			}
		}
	};

	/**
	 * Does not load anything itself: it bails out when the activity is gone, then checks
	 * foreground state off the main thread, because getRunningAppProcesses is a system service
	 * query.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			boolean isFinish = false;
			if (activity == null || activity.isFinishing()) {
				isFinish = true;
			}
			// isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so on older devices only null
			// and isFinishing are checked.
			if (!isFinish && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				isFinish = activity.isDestroyed();
			}
			if (nativeAd == null || isFinish) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						//获取前台进程
						ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = manager.getRunningAppProcesses();
						boolean found = false;
						boolean foreground = false;
						// The process is matched by package name. Only IMPORTANCE_FOREGROUND or
						// IMPORTANCE_VISIBLE count as foreground, so a process that is found but
						// merely cached or in service state sends 0.
						for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
							if (appProcess.processName.equals(activity.getPackageName())) {
								found = true;
								if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
										|| appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
									foreground = true;
								}
								break;
							}
						}
						//未找到当前进程
						if (!found) {
							// No message is sent when the process is not listed, so the refresh
							// chain ends here until loadAd restarts it.
							return;
						}
						//不在前台
						if (!foreground) {
							handler.sendEmptyMessage(0);
							Log.e("========", "BACKGROUND");
						} else {
							handler.sendEmptyMessage(1);
							Log.e("========", "FOREGROUND");
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(-1);
						Log.e("========", e + "");
					}
				}
			}).start();
		}
	};
	
	@SuppressWarnings("unused")
	private NativeBannerAd() {}
	
	/**
	 * Accepts a caller-supplied container; destroyBanner runs before any field is set and only
	 * clears callbacks and views it can reach at that point.
	 */
	public NativeBannerAd(Activity activity, final ViewGroup bannerContainer, boolean autoshow ,String target, ADListener listener) throws Exception {
		try {
			destroyBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = autoshow;
		this.bannerContainer = bannerContainer;
		this.target = target;
		this.listener = listener;
		
		// The default height is 50 dp in pixels. A positive layout height on the container
		// overrides it; MATCH_PARENT and WRAP_CONTENT are negative and keep the default.
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if(this.bannerContainer != null){
			int height = this.bannerContainer.getLayoutParams().height;
			if(height > 0){
				defaultHeight = height;
			}
		}
		
		// initBanner reaches checkPreconditions, which notifies the listener and throws if the
		// activity is invalid or the container is null.
		initBanner(bannerContainer);
	}

	/**
	 * 通过资源ID查找广告容器
	 * @param activity
	 * @param bannerContainerResourceId 广告容器的资源ID
	 * @param autoshow 是否自动展示
	 * @param target
	 * @param listener
	 * @throws Exception
	 */
	public NativeBannerAd(Activity activity, int bannerContainerResourceId,boolean autoshow ,String target, ADListener listener) throws Exception {
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoshow;
		this.listener = listener;
		this.target = target;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if(this.activity != null){
			try {
				// A resource id that is not a ViewGroup throws ClassCastException, which becomes
				// the init exception below; an id that is not found leaves the container null, so
				// checkPreconditions rejects it.
				bannerContainer = (ViewGroup) this.activity.findViewById(bannerContainerResourceId);
				if(bannerContainer != null) {
					int height = bannerContainer.getLayoutParams().height;
					if(height > 0){
						defaultHeight = height;
					}
				}
			}catch (Exception e) {
				NSLog.e("ad", "initBanner", e);
				bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		
		initBanner(bannerContainer);
	}
	
	/**
	 * 在窗口顶部或底部添加广告容器
	 * @param activity
	 * @param position 顶部或底部
	 * @param margin 与顶部或底部的边距
	 * @param autoshow 是否自动展示
	 * @param target
	 * @param listener
	 * @throws Exception
	 */
	public NativeBannerAd(Activity activity,BannerPosition position,int margin,boolean autoshow ,String target, ADListener listener) throws Exception {
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoshow;
		this.listener = listener;
		this.target = target;
		
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if(this.activity != null){
			// The created container always has the default 50 dp height, placed at the top or
			// bottom with the given margin and centred horizontally.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
			if(position == BannerPosition.TOP){
				lp.topMargin = margin;
				lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			}else{
				lp.bottomMargin = margin;
				lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			}
			bannerContainer = new FrameLayout(activity);
			// addContentView layers the container over the activity's existing content instead of
			// replacing it.
			this.activity.addContentView(bannerContainer, lp);
			isWindow = true;
		}
		initBanner(bannerContainer);
	}

	/**
	 * 第一步检测是否加载原生自渲染
	 * @param bannerContainer
	 * @throws Exception
	 */
	private void initBanner(ViewGroup bannerContainer) throws Exception {
		// isReport gates every ReportUtil call in this class and is read once per initBanner.
		isReport = ADShow.isRt(activity);
		String nativePosId = fetchNativePosId(activity);
		// A non-empty native slot id selects the native path; otherwise the standard banner is
		// used from the start.
		if(nativePosId != null && nativePosId.length()>0){
			loadNativeAd(nativePosId);
		}else{
			initAd();
		}
	}
	
	/**
	 * 加载普通banner
	 * @throws Exception
	 */
	private void initAd() throws Exception {
		// Clearing nativeLoading makes loadAd build a standard banner and makes exposure reports
		// use the banner slot.
		nativeLoading = false;
		//1预检
		checkPreconditions();
		
		try {
			// 2.移除刷新任务
			if (handler != null) {
				handler.removeCallbacks(refreshRunnable);
			}
			// 3.设置默认可见不可见
			if (!autoShow) {
				setVisible(false);
			}

			// loadAd is posted through the container with a 100 ms delay, so the banner is built
			// on the UI thread after the constructor returns.
			bannerContainer.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadAd();
				}
			}, 100);

		} catch (Exception e) {
			NSLog.e("ad", "init", e);
			if(bannerView != null){
				destroyBanner();
			}
			throw new Exception("初始化失败");
		}
	}
	
	/**
	 * 加载原生自渲染
	 * @param nativePosId
	 * @throws Exception
	 */
	private void loadNativeAd(String nativePosId) throws Exception {
		nativeLoading = true;
		//1预检
		checkPreconditions();
		// The listener runs in SDK callbacks, so display work is posted to the handler instead of
		// touching views directly.
		nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), nativePosId, new NativeADUnifiedListener() {
			@Override
			public void onADLoaded(List<NativeUnifiedADData> nativeADs) {
				// An empty result is not treated as a failure: nativeFallbackPending stays set and
				// a reload is tried after 30 s.
				if (nativeADs == null || nativeADs.size() == 0) {
					try {
						handler.removeCallbacks(refreshRunnable);
						handler.postDelayed(refreshRunnable, 30 * 1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				
				// After one non-empty batch, later native failures retry on the native path
				// instead of switching to the banner.
				nativeFallbackPending = false;
				
				// 跳过视频类型的广告
				for (int i = 0; i < nativeADs.size(); i++) {
			        // The first entry whose pattern type is not 2 wins. nativeData is not cleared
			        // before the loop, so a batch where every entry has type 2 leaves the earlier
			        // ad in place.
			        if (nativeADs.get(i).getAdPatternType() != 2) {
			        	nativeData = nativeADs.get(i);
			            break;
			        }
			    }
				// Still null means no usable ad has ever been picked, so a reload is scheduled in
				// 30 s instead of rendering.
				if(nativeData == null){
					try {
						handler.removeCallbacks(refreshRunnable);
						handler.postDelayed(refreshRunnable, 30 * 1000);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				
				if(isReport){
					ReportUtil.reportRequestSucc(activity, 1, 10, fetchNativePosId(activity));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						showNativeBanner();
					}
				});
			}

			@Override
			public void onNoAD(AdError error) {
				NSLog.i("ad", "原生自渲染onNoAD:"+error.getErrorCode()+";"+error.getErrorMsg());
				handler.removeCallbacks(refreshRunnable);
				if(isReport){
					ReportUtil.reportRequestError(activity, 1, 10, fetchNativePosId(activity), error.getErrorMsg());
				}
				try {
					// Fallback happens only while no native ad has arrived since the last loadAd;
					// initAd then switches this instance to the banner path. If initAd throws, for
					// example because the activity has finished, the native error is forwarded to
					// the listener.
					if(nativeFallbackPending){
						NSLog.i("ad", "没有原生自渲染，取原生banner");
						initAd();
					}else{
						handler.postDelayed(refreshRunnable, 30 * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(listener != null && activity != null){
						listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				}
			}
		});
		
		// If the SDK object is missing the banner path is used instead; otherwise the first native
		// request is counted and sent.
		if(nativeAd == null){
			initAd();
		}else{
			if(isReport){
				ReportUtil.reportRequest(activity, 1, 10, fetchNativePosId(activity));
			}
			nativeAd.loadData(adCount);
		}
	}
	
	/**
	 * 渲染原生自渲染
	 */
	private void showNativeBanner(){
		// Old content is removed so the container holds only the new native view; bannerContainer
		// is dereferenced again below without a null check.
		if(bannerContainer != null){
			bannerContainer.removeAllViews();
		}
		
		List<String> list = new ArrayList<>();
		// Image order: icon URL, else the main image URL, else every URL in the image list.
		if(!TsUtil.isEmpty(nativeData.getIconUrl())){
			list.add(nativeData.getIconUrl());
		}else if(!TsUtil.isEmpty(nativeData.getImgUrl())){
			list.add(nativeData.getImgUrl());
		}else{
			list.addAll(nativeData.getImgList());
		}
		
		NativeAdContainer nativeAdContainer = new NativeAdContainer(activity);
		AdNativeBanner adNativeCustomBanner = new AdNativeBanner(activity);
		adNativeCustomBanner.setHeight(defaultHeight);
		adNativeCustomBanner.setImages(list);
		adNativeCustomBanner.setTitle(nativeData.getTitle());
		adNativeCustomBanner.setText(nativeData.getDesc());
		adNativeCustomBanner.setTitleFontSize(titleFontSize);
		adNativeCustomBanner.setSubtitleFontSize(subtitleFontSize);

		adNativeCustomBanner.setTitleColor(titleColor);
		adNativeCustomBanner.setSubtitleColor(subtitleColor);
		
		// Close button visibility follows showClose, which fetchNativePosId may have set from the
		// slot configuration.
		adNativeCustomBanner.buttonView.setVisibility(showClose?View.VISIBLE:View.GONE);
		adNativeCustomBanner.buttonView.setOnClickListener(new CloseClickListener(adNativeCustomBanner, nativeData));
		try {
			int bgId = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);
			adNativeCustomBanner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
			adNativeCustomBanner.setBigImage(bgId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<View> clickViews = new ArrayList<View>();
		clickViews.add(adNativeCustomBanner);
		
		nativeAdContainer.addView(adNativeCustomBanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The whole custom view is the single click target the SDK tracks, and it is bound inside
		// the NativeAdContainer.
		nativeData.bindAdToView(activity, nativeAdContainer, null, clickViews);
		nativeData.setNativeAdEventListener(nativeEventListener);
		
		bannerView = nativeAdContainer;
		try {
			bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
		}catch (Exception e) {}
		
		// The view gets the same height as the standard banner, so switching paths does not change
		// the layout.
		bannerContainer.addView(nativeAdContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
		
		// The next native reload is scheduled only when refresh is positive; with refresh 0 the ad
		// stays until loadAd is called.
		handler.removeCallbacks(refreshRunnable);
		if(refresh > 0){
			handler.postDelayed(refreshRunnable, refresh * 1000);
		}
		
		if(listener != null && activity != null){
			listener.onSuccess();
		}

		// Showing here also sends an exposure report through setVisible when reporting is on.
		if (autoShow) {
			setVisible(true);
		}
	}
	
	@Override
	public void setRefresh(int refresh) {
		// Clamp: 10 becomes 30, 200 becomes 120, and 0 stays 0, which turns refresh off; a
		// negative value such as -5 is also raised to 30.
		this.refresh = refresh;
		
		if(this.refresh < 30 && this.refresh != 0){
			this.refresh = 30;
		}
		if(this.refresh > 120){
			this.refresh = 120;
		}
		if(bannerView != null){
			// The SDK banner refreshes itself; native views reschedule refreshRunnable with the
			// clamped value instead.
			if(bannerView instanceof UnifiedBannerView){
				((UnifiedBannerView)bannerView).setRefresh(this.refresh);
			}else{
				handler.removeCallbacks(refreshRunnable);
				if(this.refresh > 0){
					handler.postDelayed(refreshRunnable, this.refresh * 1000);
				}
			}
		}
	}

	@Override
	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
		if(bannerView != null){
			try {
				// Only the native layout has a close button: the first child of the
				// NativeAdContainer, as built in showNativeBanner.
				if(bannerView instanceof UnifiedBannerView){

				} else if (bannerView instanceof NativeAdContainer && ((NativeAdContainer) bannerView).getChildAt(0) instanceof AdNativeBanner) {
					AdNativeBanner adNativeCustomBanner = (AdNativeBanner) ((NativeAdContainer) bannerView).getChildAt(0);
					adNativeCustomBanner.buttonView.setVisibility(showClose?View.VISIBLE:View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				NSLog.e("ad","banner setShowClose:", e);
			}
		}
	}
	
	@Override
	public void loadAd() {
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		// Each explicit load reopens the fallback window and lets the next banner failure reach
		// the listener once.
		nativeFallbackPending = true;
		
		// On the banner path the previous SDK banner has its refresh set to 0 and is destroyed
		// before a new one is created, so it does not keep loading inside a detached view.
		if(!nativeLoading){
			if(bannerView != null && bannerView instanceof UnifiedBannerView){
                ((UnifiedBannerView) bannerView).setRefresh(0);
                ((UnifiedBannerView) bannerView).destroy();
			}
			
			if(bannerContainer.getChildCount() > 0){
				bannerContainer.removeAllViews();
			}
			
			String posId = fetchPosId(activity);
			if(TsUtil.isEmpty(posId)){
				posId = "11111111";
			}
			// Slot ids and the app id are looked up with code 0 here, while the native path uses
			// 10; the SDK banner is set to refresh every 30 s.
			UnifiedBannerView unifiedBannerView = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target, 1), posId,new BannerAdListener());
			unifiedBannerView.setRefresh(30);
			bannerView = unifiedBannerView;
			bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
			
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			}catch (Exception e) {}
			
			if(isReport){
				ReportUtil.reportRequest(activity, 1, 0, posId);
			}
			unifiedBannerView.loadAD();
		}else{
			if(nativeAd != null){
				if(isReport){
					ReportUtil.reportRequest(activity, 1, 10, fetchNativePosId(activity));
				}
				nativeAd.loadData(adCount);
			}
		}
	}
	
	@Override
	public void removeBanner() {
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "remove banner", e);
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Visibility also becomes the autoShow flag, so later successful loads keep the last
		// visibility requested.
		this.autoShow = visible;
		
		// Each call with true sends one exposure report, on the native or banner slot depending on
		// nativeLoading.
		if(isReport && visible){
			if(nativeLoading){
				ReportUtil.reportExposured(activity, 1, 10, fetchNativePosId(activity));
			}else{
				ReportUtil.reportExposured(activity, 1, 0, fetchPosId(activity));
			}
		}
		
		if (bannerContainer != null) {
			bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setBackgroupColor(String color) {
		// An empty color becomes fully transparent ARGB; a string parseColor rejects is stored but
		// applied nowhere, because the exception is ignored.
		if(TsUtil.isEmpty(color)){
			color = "#00000000";
		}
		this.defaultBgColor = color;
		if(bannerView != null){
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			}catch (Exception e) {}
		}
	}
	
	@Override
	public void setTitleFontSize(float fontSize) {
		this.titleFontSize = fontSize;
		if(bannerView != null && bannerView instanceof AdNativeBanner){
			AdNativeBanner adNativeCustomBanner = (AdNativeBanner)bannerView;
			adNativeCustomBanner.setTitleFontSize(fontSize);
		}
	}

	@Override
	public void setTitleColor(String color) {
		this.titleColor = color;
		if(bannerView != null && bannerView instanceof AdNativeBanner){
			AdNativeBanner adNativeCustomBanner = (AdNativeBanner)bannerView;
			adNativeCustomBanner.setTitleColor(color);
		}
	}
	
	@Override
	public void setSubtitleFontSize(float fontSize) {
		this.subtitleFontSize = fontSize;
		if(bannerView != null && bannerView instanceof AdNativeBanner){
			AdNativeBanner adNativeCustomBanner = (AdNativeBanner)bannerView;
			adNativeCustomBanner.setSubtitleFontSize(fontSize);
		}
	}

	@Override
	public void setSubtitleColor(String color) {
		this.subtitleColor = color;
		if(bannerView != null && bannerView instanceof AdNativeBanner){
			AdNativeBanner adNativeCustomBanner = (AdNativeBanner)bannerView;
			adNativeCustomBanner.setSubtitleColor(color);
		}
	}
	
	/**
	 * 销毁
	 */
	private void destroyBanner(){
		// Stops refresh scheduling before views are removed, so a pending run cannot reload into a
		// cleared container.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		// Only the SDK banner needs destroy(); a native view is simply removed from the container
		// with the other children.
		if(bannerView != null){
			if(bannerView instanceof UnifiedBannerView){
                ((UnifiedBannerView) bannerView).setRefresh(0);
                ((UnifiedBannerView) bannerView).destroy();
			}
		}

		if(bannerContainer != null){
			bannerContainer.removeAllViews();
		}
	}
	
	/**
	 * 预检
	 * @throws Exception
	 */
	private void checkPreconditions() throws Exception {
		// The listener is notified before the exception is thrown, so callers see both the error
		// callback and the exception.
		if (!TsUtil.isValidActivity(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception ee = new Exception("Activity is not running");
			NSLog.e("ad", "adbanner.precondition", ee);
			throw ee;
		}

		if (bannerContainer == null) {
			if (listener != null) {
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception ee = new Exception("广告位置容器不能为null");
			NSLog.e("ad", "adbanner.precondition", ee);
			throw ee;
		}
	}
	
	private String fetchPosId(Context context) {
		// Besides caching the id, a successful lookup overwrites showClose from the slot
		// configuration, so the first fetch can change close-button visibility.
		if(TextUtils.isEmpty(cachedPosId)){
			cachedPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
			if(TextUtils.isEmpty(cachedPosId)){
				NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
			}else{
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 1);
				if(slot != null){
					showClose = slot.getShowClose() == 1;
				}
			}
		}
		return cachedPosId;
	}
	
	private String fetchNativePosId(Context context) {
		if(TextUtils.isEmpty(cachedNativePosId)){
			cachedNativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
			if(TextUtils.isEmpty(cachedNativePosId)){
				NSLog.i("ad", "广告条ID空 1->10-> null");
			}else{
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 1);
				if(slot != null){
					showClose = slot.getShowClose() == 1;
				}
			}
		}
		return cachedNativePosId;
	}

	/**
	 * Callbacks for the standard banner on the fallback path.
	 */
	class BannerAdListener implements UnifiedBannerADListener {

		@Override
		public void onNoAD(AdError error) {
			// Only the first failure after loadAd reaches the listener; the 30 s SDK refresh
			// failures after that are reported and logged only.
			if(listener != null && nativeFallbackPending){
				nativeFallbackPending = false;
				listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			if(isReport){
				ReportUtil.reportRequestError(activity, 1, 0, fetchPosId(activity), error.getErrorMsg());
			}
			NSLog.e("ad", "adbanner.onNoAD", new Exception(error.getErrorCode()+","+error.getErrorMsg()));
		}

		@Override
		public void onADReceive() {
			nativeFallbackPending = false;
			if(isReport){
				ReportUtil.reportRequestSucc(activity, 1, 0, fetchPosId(activity));
			}
			// onSuccess and auto-show need a live banner view; after destroyBanner nothing is
			// passed on.
			if(listener != null && bannerView != null){
				listener.onSuccess();
				if(autoShow) setVisible(true);
			}
		}

		@Override
		public void onADExposure() {

		}

		@Override
		public void onADClosed() {
			if(listener != null){
				listener.onClose();
			}
		}

		@Override
		public void onADClicked() {
			if(isReport){
				ReportUtil.reportClick(activity, 1, 0, fetchPosId(activity));
			}
		}

		@Override
		public void onADLeftApplication() {

		}

		@Override
		public void onADOpenOverlay() {

		}

		@Override
		public void onADCloseOverlay() {

		}
	}

	/**
	 * Close handler for the native layout's button.
	 */
	class CloseClickListener implements View.OnClickListener{
		private NativeUnifiedADData adData;
		private ViewGroup banner;
		private CloseClickListener(ViewGroup banner, NativeUnifiedADData adData){
			this.banner = banner;
			this.adData = adData;
		}
		@Override
		public void onClick(View view) {
			try {
				// The caller is told about the close before the views are torn down.
				if(listener != null){
					listener.onClose();
				}
				destroyBanner();
			} catch (Exception e) {
				NSLog.e("ad", "adnativecustombanner.closedClick", e);
				// If the listener or the first teardown throws, destroy is tried again, so the ad
				// is still removed when the listener fails.
				try {
					destroyBanner();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	
}
