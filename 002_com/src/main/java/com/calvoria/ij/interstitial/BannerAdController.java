/*
 * Shows a banner ad inside a host view. It first tries a native ad that it renders into its own
 * AdNativeBanner view, and uses the SDK's BannerView instead when no native position id is
 * configured or a native request fails while fallback is still allowed. The three constructors
 * differ only in how they get the container, and each then calls initBanner. Native mode refreshes
 * through refreshTask and handler, which check on a worker thread whether the app is in front
 * before reloading; BannerView mode relies on the SDK's own refresh. The nativeFallbackAllowed
 * flag, reset by loadAd, decides whether a failure switches mode, is forwarded to the listener, or
 * is retried later.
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
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as activity, bannerContainer, bannerView, refresh, autoShow, showClose and the style
 * values are not declared here and come from ABanner; every path reads and writes them in place.
 */
public class BannerAdController extends ABanner {
    /**
     * Private, so callers must use a constructor that supplies an activity and a container source.
     */
    private BannerAdController() {
    }

    /**
     * Cached by getBannerPosId and getNativePosId after the first non-empty lookup; an empty
     * string means not yet resolved, so the lookup is tried again on the next call.
     */
    private String bannerPosId = "";
    private String nativePosId = "";

    /**
     * @param bannerContainer Banner条的容器
     * @param autoShow        自动展示
     * @param listener        广告状态监听
     */
    public BannerAdController(Activity ac, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener) throws Exception {
        // Clearing runs before the new container is stored; any exception is printed and
        // construction continues.
        try {
            releaseViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity = ac;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;

        // The height defaults to 50 dp in pixels. A positive fixed layout height on the container
        // overrides it, while MATCH_PARENT or WRAP_CONTENT (negative constants) keep the default;
        // for example, a container 60 px high gives a defaultHeight of 60.
        defaultHeight = DeUtil.dip2px(ac, 50);
        if (this.bannerContainer != null) {
            int h = this.bannerContainer.getLayoutParams().height;
            if (h > 0) {
                defaultHeight = h;
            }
        }
        initBanner(bannerContainer);
    }

    /**
     * Finds the container in the activity by id. A failure during lookup, such as a view that is
     * not a ViewGroup, clears the container and rethrows a generic init exception. An id with no
     * view leaves bannerContainer null, which checkPrecondition then reports through the listener
     * and an exception.
     */
    public BannerAdController(Activity ac, int bannerContainerId, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            releaseViews();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        activity = ac;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeUtil.dip2px(ac, 50);
        try {
            if (activity != null) {
                bannerContainer = (ViewGroup) activity.findViewById(bannerContainerId);
                if (bannerContainer != null) {
                    int h = bannerContainer.getLayoutParams().height;
                    if (h > 0) {
                        defaultHeight = h;
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "initBanner", e);
            bannerContainer = null;
            throw new Exception("初始化失败,广告容器未找到");
        }
        initBanner(bannerContainer);
    }

    /**
     * @param position    位置
     * @param marginSize  margin。TOP时为距离上方的位置，BOTTOM时为距离下方的位置
     * @param autoShow    自动展示
     * @param listener    广告状态监听
     */
    public BannerAdController(Activity ac, BannerPosition position, int marginSize, boolean autoShow, String target, ADListener listener) throws Exception {
        // Builds a full-width FrameLayout of defaultHeight, pinned to the top for TOP and to the
        // bottom for any other position, with the margin on that side, and adds it over the
        // activity content; isWindow is set only on this path.
        try {
            releaseViews();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        activity = ac;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeUtil.dip2px(ac, 50);
        if (activity != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                lp.topMargin = marginSize;
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                lp.bottomMargin = marginSize;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(ac);
            activity.addContentView(bannerContainer, lp);
            isWindow = true;
        }
        initBanner(bannerContainer);
    }

    /**
     * isReport is read once here and controls all later reporting. Resolving the native id first
     * may also update showClose from the slot config before any view is built; a non-empty id
     * starts native mode, otherwise BannerView mode is scheduled.
     */
    private void initBanner(ViewGroup bannerContainer) throws Exception {
        isReport = ADShow.isRt(activity);
        String nativeId = getNativePosId(activity);
        if (nativeId != null && nativeId.length() > 0) {
            loadNativeAd(nativeId);
        } else {
            scheduleBannerLoad();
        }

    }

    /**
     * Switches to BannerView mode. checkPrecondition throws before anything is posted if the
     * activity is not running or there is no container, and any pending native refresh is
     * cancelled so refreshTask cannot reload native content after the switch.
     */
    private void scheduleBannerLoad() throws Exception {
        usingNative = false;
        checkPrecondition();
        try {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
            if (!autoShow) {
                setVisible(false);
            }

            // Posting through the container runs loadAd later on the UI thread, after the caller
            // returns; since usingNative is now false, loadAd takes the BannerView branch.
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100);
        } catch (Exception e) {
            NSLog.e("ad", "init", e);
            if (bannerView != null) {
                releaseViews();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Number of native ads asked for per request; it stays 1.
     */
    private int loadCount = 1;
    /**
     * Chooses which branch loadAd and setVisible take and which position id reporting uses.
     */
    private boolean usingNative = false;
    private NativeAD nativeAd;
    private NativeADDataRef nativeAdData = null;
    /**
     * True from each loadAd until the first result. While true, a native failure switches to
     * BannerView and BannerView's first onNoAD is forwarded; any received ad clears it.
     */
    private boolean nativeFallbackAllowed = true;

    /**
     * Builds a NativeAD from the app id and native position id, reports the request and calls
     * loadAD; the results come back through the listener below.
     */
    private void loadNativeAd(String nativeId) throws Exception {
        usingNative = true;
        checkPrecondition();

        /**
         * banner 的原生替换方案
         * 上报中的placementid设置为原生id
         */
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1),
                nativeId,
                new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        // A non-empty list clears fallback, so later native failures are retried
                        // rather than switching mode.
                        if (list != null && list.size() != 0) {
                            nativeFallbackAllowed = false;
                            for (int i = 0; i < list.size(); i++) {
                                // Keeps the first item whose pattern type is not 2; the rest of
                                // the list is ignored.
                                if (list.get(i).getAdPatternType() != 2) {
                                    nativeAdData = list.get(i);
                                    break;
                                }
                            }
                            // With no usable item the request is repeated at once, and the
                            // container is left untouched.
                            if (nativeAdData == null) {//如果list中都是video无法展示
                                try {
                                    handler.removeCallbacks(refreshTask);
                                    nativeAd.loadAD(loadCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }

                            if (isReport) {
                                ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
                            }

                            // Emptying the container first keeps exactly one ad view in it.
                            if (bannerContainer != null) {
                                bannerContainer.removeAllViews();
                            }
                            List<String> imgs = new ArrayList<String>();
                            // Uses the icon URL if present, else the main image URL, else every
                            // URL from the image list; for example, an empty icon with an image
                            // URL gives a one-item list.
                            if (!TsUtil.isEmpty(nativeAdData.getIconUrl())) {
                                imgs.add(nativeAdData.getIconUrl());
                            } else if (!TsUtil.isEmpty(nativeAdData.getImgUrl())) {
                                imgs.add(nativeAdData.getImgUrl());
                            } else {
                                imgs.addAll(nativeAdData.getImgList());
                            }

                            AdNativeBanner adNativeBanner = new AdNativeBanner(activity);
                            adNativeBanner.setHeight(defaultHeight);
                            adNativeBanner.setImages(imgs);
                            adNativeBanner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                            adNativeBanner.setTitle(nativeAdData.getTitle());
                            adNativeBanner.setText(nativeAdData.getDesc());
                            adNativeBanner.setTitleFontSize(titleFontSize);
                            adNativeBanner.setSubtitleFontSize(subtitleFontSize);
                            adNativeBanner.setTitleColor(titleColor);
                            adNativeBanner.setSubtitleColor(subtitleColor);
                            adNativeBanner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                            adNativeBanner.buttonView.setOnClickListener(new CloseClickListener(adNativeBanner, nativeAdData));
                            try {
                                // The background drawable is looked up by the name in
                                // defaultBgImage; any failure is printed and the banner shows
                                // without it.
                                int drawableId = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);
                                adNativeBanner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
                                adNativeBanner.setBigImage(drawableId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Exposure is reported to the ad data as soon as the view is built,
                            // before it is attached or the container is shown.
                            nativeAdData.onExposured(adNativeBanner);
                            adNativeBanner.setOnClickListener(new NativeClickListener(nativeAdData));
                            bannerView = adNativeBanner;
                            try {
                                // parseColor throws on a string it cannot parse; that is ignored
                                // and the view keeps its default background.
                                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                            } catch (Exception e) {
                            }
                            bannerContainer.addView(adNativeBanner, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    defaultHeight));

                            // Rearms the timer so that refresh seconds later refreshTask checks
                            // the foreground state and reloads; with refresh 0, nothing further is
                            // scheduled from here.
                            handler.removeCallbacks(refreshTask);
                            if (refresh > 0) {
                                handler.postDelayed(refreshTask, refresh * 1000);
                            }
                            if (listener != null && activity != null) {
                                listener.onSuccess();
                            }
                            if (autoShow) {
                                setVisible(true);
                            }
                        } else {
                            // A null or empty list is retried through refreshTask after a fixed 30
                            // seconds, whatever refresh is set to.
                            try {
                                handler.removeCallbacks(refreshTask);
                                handler.postDelayed(refreshTask, 30 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // Cancels the pending refresh, then switches to BannerView while fallback
                        // is allowed, or otherwise retries native after 30 s. An exception from
                        // scheduleBannerLoad is only printed, since checkPrecondition has already
                        // called onError.
                        handler.removeCallbacks(refreshTask);
                        NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
                        try {
                            if (nativeFallbackAllowed) {
                                NSLog.i("ad", "没有原生自渲染，取原生banner");
                                scheduleBannerLoad();
                            } else {
                                handler.postDelayed(refreshTask, 30 * 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (isReport) {
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
                        }
                    }

                    @Override
                    public void onADError(NativeADDataRef adData, AdError error) {
                        handler.removeCallbacks(refreshTask);
                        if (isReport) {
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), error.getErrorMsg());
                        }
                        int errorCode = error.getErrorCode();
                        // Because && binds tighter than ||, fallback is taken when fallback is
                        // still allowed or the code is outside the five listed; otherwise native
                        // is retried later. For example, 5005 after an ad has loaded waits 30*60 =
                        // 1800 s, 5009 waits 60 s, and 3001 waits 30 s.
                        if (errorCode != 5005 && errorCode != 5004 && errorCode != 5009 && errorCode != 3001
                                && errorCode != 3003 || nativeFallbackAllowed) {
                            NSLog.i("ad", "没有原生自渲染，取原生banner");
                            try {
                                scheduleBannerLoad();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // If the switch itself fails, the native error is also forwarded
                                // to the listener, after checkPrecondition's own onError.
                                if (listener != null && activity != null) {
                                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                                }
                            }
                        } else {
                            int sec = 30;
                            //频率控制
                            if (errorCode == 5005) {
                                sec = 30 * 60;
                            } else if (errorCode == 5009) {
                                sec = 60;
                            }
                            handler.postDelayed(refreshTask, sec * 1000);
                        }
                    }
                });
        if (nativeAd == null) {
            scheduleBannerLoad();
        } else {
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
            }
            nativeAd.loadAD(loadCount);
        }
    }


    /**
     * 设置刷新间隔，单位秒。0则表示不刷新
     * 注意：原生banner用定时器刷新，这里没有同步到每个广告的设置
     * 刷新只会在Activity非后台时才刷新
     *
     * @param refresh
     */
    @Override
    public void setRefresh(int refresh) {
        // Nonzero values below 30 become 30 and values above 120 become 120, so 10 becomes 30, -5
        // becomes 30, 200 becomes 120 and 0 stays 0. A BannerView gets the value directly;
        // otherwise the native timer is rearmed at once.
        this.refresh = refresh;
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }
        if (this.refresh > 120) {
            this.refresh = 120;
        }
        if (bannerView != null) {
            if (bannerView instanceof BannerView) {
                ((BannerView) bannerView).setRefresh(this.refresh);
            } else {
                handler.removeCallbacks(refreshTask);
                if (this.refresh > 0) {
                    handler.postDelayed(refreshTask, this.refresh * 1000);
                }
            }
        }
    }

    @Override
    public void setShowClose(boolean showClose) {
        // Stored so that later views pick it up, and applied to the current view. Any bannerView
        // that is not a BannerView is handled as the native AdNativeBanner; exceptions are logged.
        this.showClose = showClose;
        if (bannerView != null) {
            try {
                if (bannerView instanceof BannerView) {
                    ((BannerView) bannerView).setShowClose(showClose);
                } else {
                    //原生banner
                    ((AdNativeBanner) bannerView).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NSLog.e("ad", "banner setShowClose:", e);
            }
        }
    }

    @Override
    public void loadAd() {
        // Shared load entry for both modes, posted by scheduleBannerLoad. It cancels the native
        // timer and reopens the fallback window for this round.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        nativeFallbackAllowed = true;
        if (!usingNative) {
            // The old BannerView's refresh is stopped before removal so it does not keep
            // requesting.
            if (bannerView != null && bannerView instanceof BannerView) {
                ((BannerView) bannerView).setRefresh(0);
            }
            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }

            String posid = getBannerPosId(activity);
            // An empty banner position id is replaced by a fixed id string, so a request is still
            // made.
            if (TsUtil.isEmpty(posid)) {
                posid = "11111111";
            }
            BannerView bv = new BannerView(activity, (ADSize.BANNER),
                    ADShow.getInstance().getAppId(activity, 0, target, 1),
                    posid);
            // A new BannerView starts with a 30 s refresh; a later setRefresh call overrides it.
            bv.setRefresh(30);
            bv.setShowClose(showClose);
            bv.setADListener(new BannerListener());
            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }
            bannerView = bv;
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    defaultHeight));

            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 0, posid);
            }
            ((BannerView) bannerView).loadAD();
        } else {
            // The native branch reuses the NativeAD built in loadNativeAd; if none exists, nothing
            // is requested.
            if (nativeAd != null) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
                }
                nativeAd.loadAD(loadCount);
            }
        }
    }

    @Override
    public void removeBanner() {
        // Stops refreshing and empties the container but keeps the container, listener and ad
        // objects, so loadAd can fill it again.
        try {
            releaseViews();
        } catch (Exception e) {
            NSLog.e("ad", "remove banner", e);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The value is stored in autoShow, so later ad arrivals keep the container shown or hidden
        // to match. Each call with true reports an exposure when reporting is on, including the
        // calls made on every ad arrival.
        autoShow = visible;
        if (isReport && visible) {
            if (usingNative) {
                ReportUtil.reportExposured(activity, 1, 10, getNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 1, 0, getBannerPosId(activity));
            }
        }
        if (bannerContainer != null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setBackgroupColor(String colorStr) {
        // An empty string becomes fully transparent "#00000000". The string is stored even if
        // parsing fails, so each later view tries it again.
        defaultBgColor = TsUtil.isEmpty(colorStr) ? "#00000000" : colorStr;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void setTitleFontSize(float fontSize) {
        // Like the other style setters below, it stores the value for future native views and
        // applies it to the current view only when that is an AdNativeBanner; BannerView ignores
        // styling.
        this.titleFontSize = fontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(fontSize);
        }
    }

    @Override
    public void setTitleColor(String color) {
        this.titleColor = color;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleColor(color);
        }
    }

    @Override
    public void setSubtitleFontSize(float fontSize) {
        this.subtitleFontSize = fontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(fontSize);
        }
    }

    @Override
    public void setSubtitleColor(String color) {
        this.subtitleColor = color;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleColor(color);
        }
    }

    /**
     * Cancels the native timer, stops BannerView refresh and empties the container; the container
     * stays attached and bannerView keeps its reference.
     */
    private void releaseViews() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (bannerView != null && bannerView instanceof BannerView) {
            ((BannerView) bannerView).setRefresh(0);
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    /**
     * The activity is checked before the container. In each case the listener gets onError before
     * the exception is thrown, so a caller that catches the exception has still been informed.
     */
    private void checkPrecondition() throws Exception {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }

        if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }
    }

    /**
     * SDK callbacks for BannerView mode; only close, click, no-ad and receive add behaviour, and
     * the rest just call super.
     */
    class BannerListener extends AbstractBannerADListener {

        @Override
        public void onADExposure() {
            super.onADExposure();
        }

        @Override
        public void onADClosed() {
            super.onADClosed();
            if (listener != null) {
                // The SDK's close is passed on; the view is not released here.
                listener.onClose();
            }
        }

        @Override
        public void onADClicked() {
            super.onADClicked();
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 0, getBannerPosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public void onADOpenOverlay() {
            super.onADOpenOverlay();
        }

        @Override
        public void onADCloseOverlay() {
            super.onADCloseOverlay();
        }

        @Override
        public void onNoAD(AdError error) {
            // Only the first failure after a loadAd is forwarded. Later failures, such as from the
            // SDK's own refresh after an ad was received, are only reported and logged.
            if (listener != null && nativeFallbackAllowed) {
                nativeFallbackAllowed = false;
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 0, getBannerPosId(activity), error.getErrorMsg());
            }
            NSLog.e("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADReceiv() {
            // Receiving clears fallback so later failures are not forwarded; success and showing
            // need a non-null bannerView.
            nativeFallbackAllowed = false;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 0, getBannerPosId(activity));
            }

            if (listener != null && bannerView != null) {
                listener.onSuccess();
                if (autoShow) {
                    setVisible(true);
                }
            }
        }
    }


    /**
     * Passes the tap to the ad data so the SDK handles the click, then reports it with the native
     * type.
     */
    class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private NativeClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (adData != null) {
                adData.onClicked(v);
            }
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
            }
        }
    }

    /**
     * The close button notifies the listener and then releases the views. If anything throws,
     * release is tried again so the banner is still cleared.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeADDataRef adData;

        private CloseClickListener(ViewGroup container, NativeADDataRef adData) {
            this.container = container;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                releaseViews();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustombanner.closedClick", e);
                try {
                    releaseViews();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so
     * construction needs a thread with a Looper and messages run there. refreshTask's worker
     * thread sends 1 for foreground, 0 for background and -1 when the state is unknown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://前后台状态未知
                case 0:
                    // For native views in the background or an unknown state, nothing loads and
                    // the timer is rearmed for another interval, so the check repeats until the
                    // app is in front; BannerView refreshes itself.
                    if (bannerView == null || !(bannerView instanceof BannerView)) {//使用自定义原生banner时使用定时器进行刷新
                        //刷新间隔
                        try {
                            handler.removeCallbacks(refreshTask);
                            if (refresh > 0) {
                                handler.postDelayed(refreshTask, refresh * 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    // In the foreground the native ad reloads if the activity is still valid, and
                    // onADLoaded or onNoAD then rearms the timer.
                    if (nativeAd != null && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadAD(loadCount);
                    }
                    break;
            }
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on
            // isFinishing alone.
            boolean isActivityNotRunning = activity == null || activity.isFinishing();
            if (!isActivityNotRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isActivityNotRunning = activity.isDestroyed();
            }

            if (nativeAd != null && !isActivityNotRunning) {
                // The process query runs on a new thread and its result is posted back through
                // handler, so the reload runs on the handler's thread. If no process name equals
                // the package name, no message is sent and the chain stops; a null list or other
                // exception sends -1.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
                                if (appProcess.processName.equals(activity.getPackageName())) {
                                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(1);
                                        Log.e("========", "FOREGROUND");
                                    } else {
                                        handler.sendEmptyMessage(0);
                                        Log.e("========", "BACKGROUND");
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            handler.sendEmptyMessage(-1);
                            Log.e("========", "" + e);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Lazy and cached. An empty result is logged and looked up again on the next call; a non-empty
     * one also sets showClose from the slot config.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
            if (TextUtils.isEmpty(bannerPosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (slot != null) {
                    showClose = slot.getShowClose() == 1;
                }
            }
        }
        return bannerPosId;
    }

    /**
     * Same caching as getBannerPosId. An empty native id only means BannerView mode, so it is
     * logged at info level.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (slot != null) {
                    showClose = slot.getShowClose() == 1;
                }
            }
        }
        return nativePosId;
    }

}
