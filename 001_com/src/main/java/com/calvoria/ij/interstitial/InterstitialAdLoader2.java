/*
 * Loads one interstitial ad through a fallback chain and shows it either as the SDK's own
 * interstitial or as a dialog around a view built here. The self-rendered native slot is tried
 * first, then the template (express) slot, then the plain interstitial; each step is taken when
 * the previous one has no position ID or reports no ad or an SDK error. Loaders, listeners and
 * show methods share the ad objects, the container and the dialog, and destroyAd clears these
 * before each load and on close. Results reach the ADListener as onSuccess, onError or onClose,
 * and ReportUtil hears of each stage when reporting is on.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Each loader first calls destroyAd, so a new load drops whatever ad, view and dialog the previous
 * one left behind.
 */
public class InterstitialAdLoader2 extends AInterstitial {
	private NativeUnifiedAD		nativeUnifiedAD;
	private NativeExpressAD		expressAd;
	private NativeExpressADView	expressView;
	/**
	 * Non-null only on the plain interstitial path; show and showAsPopupWindow check it first, so
	 * while it is set the dialog is never used.
	 */
	private InterstitialAD		interstitialAD;
	/**
	 * First item of the last unified load; bound to its view in addUnifiedAd and cleared by
	 * destroyAd.
	 */
	private NativeUnifiedADData	nativeUnifiedADData;
	/**
	 * Wraps container on the native paths; showDialog replaces it and destroyAd dismisses and
	 * drops it.
	 */
	private Dialog				dialog;

	/**
	 * Position IDs are cached here once non-empty, so ADShow is asked only until it yields a
	 * value; an empty result is asked for again on the next call.
	 */
	private String	interstitialPosId	= "";
	private String	expressPosId		= "";
	private String	unifiedPosId		= "";
	private String	altPosId			= "";

	/**
	 * destroyAd runs before the fields are set, so on a new instance it only meets null fields;
	 * the load then starts at once, and any failure inside it, including a failed checkActivity,
	 * is only logged.
	 */
	public InterstitialAdLoader2(Activity activity, boolean autoShow, String target, final ADListener listener) {
		try {
			destroyAd();
		} catch (Exception e) {
			NSLog.e("ad", "initInterstitial.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		// Decided once per instance; every report call below is gated on it.
		isReport = ADShow.isRt(activity);

		try {
			loadUnifiedOrFallback();
		} catch (Exception e) {
			NSLog.e("ad", "AInterstitial.init", e);
		}
	}

	// 有原生自渲染位时取自渲染，否则取原生模板
	private void loadUnifiedOrFallback() {
		// Only emptiness decides the path here; the cached ID is reused by the report calls on the
		// unified path.
		String unifiedId = getUnifiedPosId(activity);
		if (unifiedId != null && unifiedId.length() > 0) {
			loadNativeUnified();
		} else {
			loadFallback();
		}
	}

	/**
	 * Only tears down; unlike the SDK close callbacks and the close button, it does not call
	 * listener.onClose.
	 */
	@Override
	public void closeAd() {
		try {
			destroyAd();
		} catch (Exception e) {
			NSLog.e("ad", "closeAd", e);
		}
	}

	@Override
	public void loadAd() {
		// A failure while tearing down the previous ad is printed and does not stop the new load.
		try {
			destroyAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// checkActivity tells the listener and then throws, so an invalid activity ends the
			// load in the catch below.
			checkActivity();
			loadUnifiedOrFallback();
		} catch (Exception e) {
			NSLog.e("ad", "AInterstitial.loadAd", e);
		}
	}

	@Override
	public void show() {
		// A loaded plain interstitial takes precedence; otherwise a view already built into
		// container is shown in a dialog, and with neither nothing happens. A finishing or null
		// activity uses the SDK's no-argument show.
		if (interstitialAD != null) {
			if (activity != null && !activity.isFinishing()) {
				interstitialAD.show(activity);
			} else {
				interstitialAD.show();
			}
			// Exposure for this path is reported here; the dialog path reports its own in
			// showDialog.
			if (isReport) ReportUtil.reportExposured(activity, 2, 1, pickPosId(activity));
		} else if (container != null) {
			showDialog();
		}
	}

	@Override
	public void showAsPopupWindow() {
		// Same choice as show, but the SDK interstitial opens as a popup window.
		if (interstitialAD != null) {
			if (activity != null && !activity.isFinishing()) {
				interstitialAD.showAsPopupWindow(activity);
			} else {
				interstitialAD.showAsPopupWindow();
			}
			if (isReport) ReportUtil.reportExposured(activity, 2, 1, pickPosId(activity));
		} else if (container != null) {
			showDialog();
		}
	}

	class InterstitialAdListener extends AbstractInterstitialADListener {

		@Override
		public void onADClicked() {
			super.onADClicked();
			if (isReport) ReportUtil.reportClick(activity, 1, 1, pickPosId(activity));
		}

		@Override
		public void onADClosed() {
			super.onADClosed();
			// The listener hears onClose before teardown; destroyAd then closes the popup and
			// drops the SDK object.
			if (listener != null) {
				listener.onClose();
			}
			try {
				destroyAd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onADExposure() {
			super.onADExposure();
		}

		@Override
		public void onADLeftApplication() {
			super.onADLeftApplication();
		}

		@Override
		public void onADOpened() {
			super.onADOpened();
		}

		@Override
		public void onADReceive() {
			if (isReport) ReportUtil.reportRequestSucc(activity, 1, 1, pickPosId(activity));
			// With autoShow the ad opens as a popup as soon as it arrives; onSuccess is skipped if
			// destroyAd has already dropped interstitialAD.
			if (autoShow && interstitialAD != null) {
				if (activity != null && !activity.isFinishing()) {
					interstitialAD.showAsPopupWindow(activity);
				} else {
					interstitialAD.showAsPopupWindow();
				}
			}
			if (listener != null && interstitialAD != null) {
				listener.onSuccess();
			}
		}

		@Override
		public void onNoAD(AdError adError) {
			// This is the last link of the chain, so no further fallback follows; the SDK's code
			// and message pass to the listener unchanged.
			if (listener != null) {
				listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
			}
			NSLog.e("ad", "adinterstitial.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
			if (isReport) ReportUtil.reportRequestError(activity, 1, 1, pickPosId(activity), adError.getErrorMsg());
		}
	}

	/**
	 * Picks between the IDs looked up with codes 7 and 1 by orientation: portrait prefers 7, any
	 * other orientation prefers 1, each turning to the other when empty. Example in portrait:
	 * lookup 7 gives empty and lookup 1 gives "x", so "x" is returned and cached in
	 * interstitialPosId while altPosId stays empty, and the next portrait call repeats both
	 * lookups. When both are empty an error is logged and the empty string comes back.
	 */
	private String pickPosId(Context context) {
		String posId = "";
		// 竖屏
		if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if (TextUtils.isEmpty(altPosId)) {
				altPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
				if (TextUtils.isEmpty(altPosId)) {
					NSLog.i("ad", "插屏ID空1->7-> null");
					interstitialPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
					if (!TextUtils.isEmpty(interstitialPosId)) {
						return interstitialPosId;
					}
					NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
				}
			}
			posId = altPosId;
		} else {
			if (TextUtils.isEmpty(interstitialPosId)) {
				interstitialPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
				if (TextUtils.isEmpty(interstitialPosId)) {
					NSLog.i("ad", "插屏ID空1->1-> null");
					altPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
					if (!TextUtils.isEmpty(altPosId)) {
						return altPosId;
					}
					NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
				}
			}

			posId = interstitialPosId;
		}
		return posId;
	}

	/**
	 * An empty result is only logged; loadFallback takes that emptiness as the cue to skip the
	 * express path.
	 */
	private String getExpressPosId(Context context) {
		if (TextUtils.isEmpty(expressPosId)) {
			expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
			if (TextUtils.isEmpty(expressPosId)) {
				NSLog.i("ad", "插屏ID空 1->11-> null");
			}
		}
		return expressPosId;
	}

	private String getUnifiedPosId(Context context) {
		if (TextUtils.isEmpty(unifiedPosId)) {
			unifiedPosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
			if (TextUtils.isEmpty(unifiedPosId)) {
				NSLog.i("ad", "插屏ID空 1->12-> null");
			}
		}
		return unifiedPosId;
	}

	/**
	 * Returns the app ID paired with whichever position ID pickPosId cached, so it must run after
	 * pickPosId. In portrait a non-empty altPosId wins, then interstitialPosId, else the empty
	 * string; other orientations use code 1 whatever was cached.
	 */
	private String getInterstitialAppId(Context context) {
		if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if (!TextUtils.isEmpty(altPosId)) {
				return ADShow.getInstance().getAppId(context, 7, target, 1);
			} else if (!TextUtils.isEmpty(interstitialPosId)) {
				return ADShow.getInstance().getAppId(context, 1, target, 1);
			}
			return "";
		} else {
			return ADShow.getInstance().getAppId(context, 1, target, 1);
		}
	}

	/**
	 * Second stage of the chain: the express path when its ID is non-empty, otherwise straight to
	 * the plain interstitial.
	 */
	private void loadFallback() {
		String expressId = getExpressPosId(activity);
		if (expressId != null && expressId.length() > 0) {
			loadExpressInterstitial();
		} else {
			loadNormalInterstitial();
		}
	}

	private void loadNormalInterstitial() {
		destroyAd();
		expressAd = null;
		checkActivity();
		String posId = pickPosId(activity);
		// With no ID the listener gets an error and no SDK object is created.
		if (TsUtil.isEmpty(posId) && listener != null) {
			listener.onError(new ADError(-1, "无普通广告位"));
			return;
		}
		// getInterstitialAppId reads the caches pickPosId just filled, so these two calls must
		// stay in this order.
		interstitialAD = new InterstitialAD(activity, getInterstitialAppId(activity), posId);
		interstitialAD.setADListener(new InterstitialAdListener());
		if (isReport) ReportUtil.reportRequest(activity, 1, 1, posId);
		// new Handler() needs a looper on the calling thread, which the main-looper posts in the
		// fallback callbacks provide. The load waits 100 ms, and the null check skips it if
		// destroyAd ran meanwhile.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (interstitialAD != null) {
					interstitialAD.loadAD();
				}
			}
		}, 100);

	}

	/**
	 * Builds a template ad sized by buildAdSize into a new container; a loaded ad is shown through
	 * the dialog, while an empty list, a render failure or no ad each fall to
	 * loadNormalInterstitial on the main looper.
	 */
	private void loadExpressInterstitial() {
		destroyAd();
		interstitialAD = null;
		checkActivity();
		// destroyAd has just set container to null, so a new FrameLayout is made on every load.
		if (container == null) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}

		final String posId = getExpressPosId(activity);
		expressAd = new NativeExpressAD(activity, buildAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId, new NativeExpressAD.NativeExpressADListener() {
			@Override
			public void onADLoaded(List<NativeExpressADView> adList) {
				if (adList == null || adList.size() == 0) {
					// An empty result counts as no ad; posting gives the next loader the looper
					// its Handler needs.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								loadNormalInterstitial();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					if (isReport) ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
					// Only the first view is used, as loadAD(1) requests one ad.
					expressView = adList.get(0);
					expressView.render();

					// Earlier content is removed first; with autoShow, show() finds interstitialAD
					// null and opens the dialog.
					if (container != null) {
						if (container.getChildCount() > 0) {
							container.removeAllViews();
						}
						container.addView(expressView);
						if (autoShow) {
							show();
						}
					}
					// onSuccess comes right after render() is requested, not on onRenderSuccess,
					// so a later render failure can still switch to the plain interstitial after
					// success was reported.
					if (listener != null) {
						listener.onSuccess();
					}
				}
			}

			@Override
			public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
			}

			@Override
			public void onRenderFail(NativeExpressADView nativeExpressADView) {
				NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							loadNormalInterstitial();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onADExposure(NativeExpressADView nativeExpressADView) {
			}

			@Override
			public void onADClicked(NativeExpressADView nativeExpressADView) {
				if (isReport) ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
			}

			@Override
			public void onADClosed(NativeExpressADView nativeExpressADView) {
				if (listener != null && activity != null) {
					listener.onClose();
				}
				try {
					destroyAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
			}

			@Override
			public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
			}

			@Override
			public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
			}

			@Override
			public void onNoAD(AdError adError) {
				NSLog.i("ad", "没有原生模板，取原生interstitial");
				if (isReport) ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), adError.getErrorMsg());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							loadNormalInterstitial();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(false).build());
		expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

		// The request is reported at once; the load itself runs after the same 100 ms delay as the
		// other loaders.
		if (isReport) ReportUtil.reportRequest(activity, 1, 11, posId);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (expressAd != null) {
					expressAd.loadAD(1);
				}
			}
		}, 100);

	}

	/**
	 * First stage of the chain: requests one self-rendered ad whose data addUnifiedAd turns into a
	 * view.
	 */
	private void loadNativeUnified() {
		destroyAd();
		checkActivity();
		if (container == null) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}

		final String posId = getUnifiedPosId(activity);
		nativeUnifiedAD = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new UnifiedAdListener());

		if (isReport) ReportUtil.reportRequest(activity, 1, 12, getUnifiedPosId(activity));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nativeUnifiedAD != null) {
					nativeUnifiedAD.loadData(1);
				}
			}
		}, 100);
	}

	/**
	 * Both callbacks move to the main looper: onADLoaded because it builds views, onNoAD because
	 * the next loader creates a Handler.
	 */
	class UnifiedAdListener implements NativeADUnifiedListener {
		@Override
		public void onADLoaded(final List<NativeUnifiedADData> list) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					addUnifiedAd(list);
				}
			});
		}

		@Override
		public void onNoAD(AdError adError) {
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport) ReportUtil.reportRequestError(activity, 1, 12, getUnifiedPosId(activity), adError.getErrorMsg());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						// If the fallback itself throws, the original no-ad error goes to the
						// listener instead.
						loadFallback();
					} catch (Exception e) {
						e.printStackTrace();
						NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
						if (listener != null) {
							listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
						}
					}
				}
			});
		}
	}

	/**
	 * Turns the first unified ad into one of three layouts keyed on getAdPatternType (3; 1 or 2;
	 * 4); any other value reports an error and tears down. The layout goes into a
	 * NativeAdContainer sized by buildLayoutParams, with a close button over it, and bindAdToView
	 * makes the whole layout the click area.
	 */
	private synchronized void addUnifiedAd(final List<NativeUnifiedADData> list) {
		try {
			checkActivity();
			if (isReport) ReportUtil.reportRequestSucc(activity, 1, 12, getUnifiedPosId(activity));
			nativeUnifiedADData = null;
			// An empty list throws at get(0); the outer catch only logs it, so the listener gets
			// no callback.
			nativeUnifiedADData = list.get(0);
			if (container != null) {
				if (nativeUnifiedADData != null) {
					final NativeUnifiedADData data = nativeUnifiedADData;
					ViewGroup adView = null;
					if (data.getAdPatternType() == 3) {
						AdNative3Image adNative2Image1 = new AdNative3Image(activity);
						adNative2Image1.setText(data.getDesc());
						adNative2Image1.setTitle(data.getTitle());
						adNative2Image1.setImages(data.getImgList());
						adNative2Image1.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						// Each layout hides its own button; clicks reach the SDK through the bound
						// layout.
						adNative2Image1.buttonView.setVisibility(View.GONE);

						adView = adNative2Image1;
					} else if (data.getAdPatternType() == 1 || data.getAdPatternType() == 2) {
						AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(activity);
						adNative2Image2Text.setTitle(data.getTitle());
						adNative2Image2Text.setText(data.getDesc());
						adNative2Image2Text.setBigImage(data.getImgUrl());
						adNative2Image2Text.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");

						// In this layout the media view is hidden and the image view shows
						// getImgUrl.
						adNative2Image2Text.mediaView.setVisibility(View.GONE);
						adNative2Image2Text.imageView.setVisibility(View.VISIBLE);
						adNative2Image2Text.buttonView.setVisibility(View.GONE);

						adView = adNative2Image2Text;
					} else if (data.getAdPatternType() == 4) {
						AdNative1Image2Text adNative1Image = new AdNative1Image2Text(activity);
						// This layout's big image is filled from the icon URL rather than the
						// image URL.
						adNative1Image.setBigImage(data.getIconUrl());
						adNative1Image.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						adNative1Image.setTitle(data.getTitle());
						adNative1Image.setText(data.getDesc());

						adNative1Image.buttonView.setVisibility(View.GONE);

						adView = adNative1Image;
					}
					if (adView == null) {
						NSLog.i("ad", "不支持的原生广告模板类型：" + data.getAdPatternType());
						if (listener != null) {
							listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
						}
						destroyAd();
						return;
					} else {
						ViewGroup layout = adView;
						// Earlier content is removed so the container holds a single ad.
						if (container != null && container.getChildCount() > 0) {
							container.removeAllViews();
						}
						NativeAdContainer mContainer = new NativeAdContainer(activity);
						ViewGroup.LayoutParams lp = buildLayoutParams();
						container.addView(mContainer, lp);
						View clickView = layout;
						// showDialog makes the window transparent, so this white background is
						// what lies behind the ad text.
						layout.setBackgroundResource(android.R.color.white);

						List<View> clickViewList = new ArrayList<View>();
						clickViewList.add(clickView);

						mContainer.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						// Added after the layout, so it is drawn on top of it at the top right.
						addCloseButton(mContainer).setOnClickListener(new CloseClickListener(data));

						nativeUnifiedADData.bindAdToView(activity, mContainer, null, clickViewList);
						// Clicks and errors after binding arrive through nativeAdEventListener.
						nativeUnifiedADData.setNativeAdEventListener(nativeAdEventListener);

						if (autoShow) {
							show();
						}
					}
				}
				// Gated on nativeUnifiedAD, so onSuccess is skipped if destroyAd ran before this
				// posted task.
				if (listener != null && nativeUnifiedAD != null) {
					listener.onSuccess();
				}
			} else {
				// Without a container the listener gets an error and the rest is torn down.
				if (listener != null && nativeUnifiedAD != null) {
					listener.onError(new ADError(-1, "广告容器为null"));
				}
				try {
					destroyAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			NSLog.e("ad", "addAd", e);
		}

	}

	/**
	 * Close button handler: onClose first, then destroyAd, which dismisses the dialog and empties
	 * container; a failing teardown is logged and tried once more.
	 */
	class CloseClickListener implements View.OnClickListener {
		private boolean				clicked	= false;
		private NativeUnifiedADData	adData;

		private CloseClickListener(NativeUnifiedADData data) {
			this.adData = data;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClose();
			}
			try {
				destroyAd();
			} catch (Exception e) {
				NSLog.e("ad", "adnativecustom.closedClick", e);
				try {
					destroyAd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Forwards a click to the stored NativeADDataRef; with a null ref the click is ignored.
	 */
	class DataRefClickListener implements View.OnClickListener {
		private NativeADDataRef adDataRef;

		private DataRefClickListener(NativeADDataRef dataRef) {
			this.adDataRef = dataRef;
		}

		@Override
		public void onClick(View v) {
			if (null != adDataRef) {
				adDataRef.onClicked(v);
			}
		}
	}

	/**
	 * Width in dp for the template ad: the screen width in portrait or its height in landscape,
	 * divided by density and rounded, minus 30. Example: portrait, 1080 pixels at density 3.0
	 * gives 360.5, cast to 360, then 330. With a null activity or another orientation the start
	 * value 340 gives 310.
	 */
	private ADSize buildAdSize() {
		int width = 340;
		if (activity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = (int) (dm.heightPixels / dm.density + 0.5f);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = (int) (dm.widthPixels / dm.density + 0.5f);
			}
		}
		width -= 30;

		// -2: height adapts to content
		return new ADSize(width, -2);
	}

	/**
	 * Passes buildAdSize's dp width through DeUtil.dip2px for the NativeAdContainer; widths of -1
	 * and -2 map to MATCH_PARENT and WRAP_CONTENT, and zero or other negatives keep MATCH_PARENT.
	 */
	private ViewGroup.LayoutParams buildLayoutParams() {
		int sWidth = buildAdSize().getWidth();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT // 默认全屏
				, ViewGroup.LayoutParams.WRAP_CONTENT // 默认高度自适应
		);

		if (sWidth == -1) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (sWidth == -2) {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (sWidth > 0) {
			params.width = DeUtil.dip2px(activity, sWidth);
		}

		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		return params;
	}

	/**
	 * Builds a 30 dp round close button 2 dp in from the top right of the given container and
	 * returns it so a click listener can be attached.
	 */
	private TextView addCloseButton(ViewGroup container) {
		TextView closeBtn = new TextView(activity);
		closeBtn.setTextColor(Color.WHITE);
		closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		closeBtn.setText("╳");
		closeBtn.setGravity(Gravity.CENTER);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(Color.parseColor("#4D000000"));
		shape.setCornerRadius(DeUtil.dip2px(activity, 15));
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			closeBtn.setBackground(shape);
		} else {
			closeBtn.setBackgroundDrawable(shape);
		}
		int length = DeUtil.dip2px(activity, 30);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(length, length);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.topMargin = DeUtil.dip2px(activity, 2);
		params.rightMargin = DeUtil.dip2px(activity, 2);
		container.addView(closeBtn, params);
		return closeBtn;
	}

	/**
	 * Shows container in a new dialog that cannot be cancelled by back or an outside touch, has no
	 * title, a half-dimmed backdrop and a transparent window.
	 */
	private void showDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// A view can have only one parent, so container is detached from any earlier dialog before
		// setContentView reuses it.
		if (container.getParent() instanceof ViewGroup) {
			((ViewGroup) container.getParent()).removeView(container);
		}
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// requestWindowFeature must precede setting content, which here happens only after show.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(container);
		if (Build.VERSION.SDK_INT >= 14) {
			dialog.getWindow().setDimAmount(0.5f);
		} else {
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.dimAmount = 0.5f;
			dialog.getWindow().setAttributes(params);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Exposure goes to the unified ID when nativeUnifiedAD is set, otherwise to the express
		// ID, as only these two paths fill container.
		if (isReport) {
			if (nativeUnifiedAD != null) {
				ReportUtil.reportExposured(activity, 2, 12, getUnifiedPosId(activity));
			} else {
				ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
			}
		}
	}

	/**
	 * Every field it touches is checked or simply nulled, so it can run repeatedly, as the
	 * constructor and each loader do. Nulling expressAd and nativeUnifiedAD makes pending delayed
	 * loads skip through their null checks, and nulling container leaves show and
	 * showAsPopupWindow with nothing to show until a new load.
	 */
	private void destroyAd() {
		if (interstitialAD != null) {
			interstitialAD.closePopupWindow();
			interstitialAD.destroy();
			interstitialAD = null;
		}
		if (expressView != null) {
			expressView.destroy();
		}
		nativeUnifiedADData = null;
		if (container != null) {
			container.removeAllViews();
			container = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		expressAd = null;
		nativeUnifiedAD = null;
	}

	/**
	 * Instance initialisers run before the constructor body, so this exists when addUnifiedAd
	 * binds it. An error after binding restarts the chain at loadFallback on the main looper, as a
	 * no-ad result does.
	 */
	private NativeADEventListener nativeAdEventListener = new NativeADEventListener() {
		@Override
		public void onADClicked() {
			if (isReport) ReportUtil.reportClick(activity, 1, 12, getUnifiedPosId(activity));
		}

		@Override
		public void onADError(AdError error) {
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport) ReportUtil.reportRequestError(activity, 1, 12, getUnifiedPosId(activity), error.getErrorMsg());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						loadFallback();
					} catch (Exception e) {
						e.printStackTrace();
						NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
						if (listener != null) {
							listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
						}
					}
				}
			});
		}

		@Override
		public void onADExposed() {
		}

		@Override
		public void onADStatusChanged() {

		}
	};

	@SneakyThrows
	private void checkActivity() {
		if (!TsUtil.isValidActivity(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception e = new Exception("Activity is not running");
			NSLog.e("ad", "adinterstitial.precondition", e);
			throw e;
		}
	}
}
