/*
 * Shows a banner ad inside an Activity, trying a self-rendered native ad first and falling back to
 * the SDK's BannerView when no native slot id is configured or the native request returns nothing
 * before any ad has shown. Each constructor resolves a container and a height, then initAd picks
 * the path. BannerView reloads itself through setRefresh, while the native path reloads through
 * refreshTask. refreshTask checks on a worker thread whether the app process is foreground or
 * visible, then messages the handler, which either requests new native data or reschedules the
 * check. useNative, nativeNotReady, bannerView and the pending refreshTask are the shared state;
 * clearBanner cancels the timer and empties the container, and events go to the ADListener and,
 * when isReport is set, to ReportUtil.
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
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class BannerAdController2 extends ABanner {

    /**
     * Cached slot ids. While a value is empty, getBannerPosId and getNativePosId query it again on
     * each call; once non-empty it is kept.
     */
    private String bannerPosId = "";
    private String nativePosId = "";

    private NativeUnifiedAD nativeAd;
    private NativeUnifiedADData nativeAdData = null;
    /**
     * Number of native ads asked for per loadData call; onADLoaded uses the first entry whose
     * pattern type is not 2.
     */
    private int adCount = 1;

    /**
     * True while the native path is active; loadAd, setVisible and the report calls branch on it.
     */
    private boolean useNative = false;

    /**
     * True until a load succeeds in the current round, and loadAd sets it back. A native onNoAD
     * while it is true falls back to BannerView, and BannerAdListener.onNoAD uses it so only the
     * first failure of a round reaches the listener.
     */
    private boolean nativeNotReady = true;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the controller. refreshTask's worker thread sends its result here, so loads and view changes
     * happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 means the app process is foreground or visible, 0 means any other importance,
            // and -1 means the process check threw.
            switch (msg.what) {
                case -1:
                case 0:
                    // In the background or after an error, no load is made now and the check is
                    // retried after refresh seconds, e.g. refresh 45 gives 45000 ms. A BannerView
                    // refreshes itself, so nothing is rescheduled for it, and with refresh 0 the
                    // timer chain stops here.
                    if (bannerView == null || !(bannerView instanceof BannerView)) {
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
                    // Requests fresh native data only while the Activity is still valid;
                    // onADLoaded then replaces the shown view.
                    if (nativeAd != null && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadData(adCount);
                    }
                    break;
            }
        }
    };

    private BannerAdController2() {

    }

    /**
     * Uses the container as given; its layout params must be non-null because the height is read
     * from them without a check.
     */
    public BannerAdController2(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target,
                               ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;

        // Default height is 50dp in pixels, e.g. 150 px at density 3.0. Only a positive layout
        // height overrides it, so MATCH_PARENT and WRAP_CONTENT, both negative, keep the 50dp
        // value.
        defaultHeight = DeUtil.dip2px(activity, 50f);

        if (this.bannerContainer != null) {
            int h = this.bannerContainer.getLayoutParams().height;

            if (h > 0) {
                defaultHeight = h;
            }
        }

        initAd(bannerContainer);
    }

    /**
     * A ClassCastException when the id is not a ViewGroup, or a missing layout params object,
     * becomes an init failure. A null lookup result throws nothing here; checkPrecondition rejects
     * the null container later, and a null Activity leaves the container unset.
     */
    public BannerAdController2(Activity activity, int containerId, boolean autoShow, String target,
                               ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;

        this.defaultHeight = DeUtil.dip2px(activity, 50f);

        if (this.activity != null) {
            try {
                this.bannerContainer = (ViewGroup) activity.findViewById(containerId);

                if (bannerContainer != null) {
                    int h = this.bannerContainer.getLayoutParams().height;

                    if (h > 0) {
                        this.defaultHeight = h;
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "initBanner", e);
                this.bannerContainer = null;

                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        initAd(this.bannerContainer);
    }

    /**
     * Builds its own FrameLayout, full width and defaultHeight tall, and adds it over the content
     * with addContentView. Any position other than TOP pins it to the bottom, with the margin on
     * that side.
     */
    public BannerAdController2(Activity activity, BannerPosition pos, int margin, boolean autoShow, String target,
                                      ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;

        this.defaultHeight = DeUtil.dip2px(activity, 50f);

        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    defaultHeight);

            if (pos == BannerPosition.TOP) {
                params.topMargin = margin;
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else {
                params.bottomMargin = margin;
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }

            this.bannerContainer = new FrameLayout(activity);

            this.activity.addContentView(this.bannerContainer, params);
            isWindow = true;
        }

        initAd(this.bannerContainer);
    }

    /**
     * isReport is read once here and gates every report call. A non-empty native slot id selects
     * the native path, otherwise BannerView.
     */
    private void initAd(ViewGroup bannerContainer) throws Exception {
        isReport = ADShow.isRt(activity);

        String nativePosId = getNativePosId(activity);

        if (nativePosId != null && nativePosId.length() > 0) {
            loadNativeAd(nativePosId);
        } else {
            scheduleBannerLoad();
        }
    }

    /**
     * Switches to the BannerView path. The precondition check throws before the try, so its own
     * message reaches the caller. When autoShow is off the container is hidden, and loadAd runs
     * 100 ms later through the container's message queue.
     */
    private void scheduleBannerLoad() throws Exception {
        useNative = false;

        checkPrecondition();

        try {
            if (handler != null) handler.removeCallbacks(refreshTask);
            if (!autoShow) setVisible(false);

            this.bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100);
        } catch (Exception e) {
            // Any failure in scheduling removes the shown view and is rethrown as a generic init
            // failure.
            NSLog.e("ad", "init", e);
            if (bannerView != null) {
                clearBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Creates the NativeUnifiedAD with the callbacks below and makes the first request. If the
     * object is null, the code falls back to BannerView.
     */
    private void loadNativeAd(String posId) throws Exception {
        useNative = true;

        checkPrecondition();

        nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1),
                posId, new NativeADUnifiedListener() {
            @Override
            public void onNoAD(AdError adError) {
                // Any pending timer is cancelled first, so the branch below decides alone what
                // runs next.
                handler.removeCallbacks(refreshTask);
                NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());

                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
                }

                try {
                    // Before any native list has arrived in this round, the controller switches to
                    // BannerView for good, since useNative becomes false and later loadAd calls
                    // use BannerView. After one has arrived, the native ad stays and a retry runs
                    // in 30 seconds.
                    if (nativeNotReady) {
                        NSLog.i("ad", "没有原生自渲染，取原生banner");
                        scheduleBannerLoad();
                    } else {
                        handler.postDelayed(refreshTask, 30000);
                    }
                } catch (Exception e) {
                    // scheduleBannerLoad throws when the Activity is no longer valid or the
                    // container is null; the native error is then passed to the listener.
                    e.printStackTrace();

                    if (listener != null && activity != null) {
                        listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                }

            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> adList) {

                // An empty result counts as transient: a retry is set for 30 seconds and the
                // listener is not told.
                if (adList == null || adList.size() == 0) {
                    try {
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, 30000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Cleared as soon as any list arrives, even if none of its entries is usable, so a
                // later onNoAD retries native instead of falling back.
                nativeNotReady = false;
                nativeAdData = null;

                for (int i = 0; i < adList.size(); i++) {
                    if (adList.get(i).getAdPatternType() != 2) {// 跳过模式类型为 2 的广告
                        nativeAdData = adList.get(i);
                        break;
                    }
                }

                if (nativeAdData == null) {// 没有可用的广告，重新拉取
                    try {
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, 30000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Success is reported only after a usable entry was found.
                if (isReport) {
                    ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
                }

                // Posted so that showNativeAd builds views on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNativeAd();
                    }
                });
            }
        });

        if (nativeAd == null) {
            scheduleBannerLoad();
        } else {
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
            }

            nativeAd.loadData(adCount);
        }
    }

    /**
     * Replaces the container contents with a new AdNativeBanner wrapped in a NativeAdContainer,
     * binds it to the ad data and restarts the native timer. It needs a non-null nativeAdData,
     * which onADLoaded checks before posting.
     */
    private void showNativeAd() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }

        List<String> imgUrlList = new ArrayList<>();

        // Uses the icon alone if present, else the main image, else the whole image list. With no
        // icon but an image URL, the list holds just that URL.
        if (!TsUtil.isEmpty(nativeAdData.getIconUrl())) {
            imgUrlList.add(nativeAdData.getIconUrl());
        } else if (!TsUtil.isEmpty(nativeAdData.getImgUrl())) {
            imgUrlList.add(nativeAdData.getImgUrl());
        } else {
            imgUrlList.addAll(nativeAdData.getImgList());
        }

        NativeAdContainer adContainer = new NativeAdContainer(activity);

        AdNativeBanner banner = new AdNativeBanner(activity);

        banner.setHeight(defaultHeight);
        banner.setImages(imgUrlList);
        banner.setTitle(nativeAdData.getTitle());
        banner.setText(nativeAdData.getDesc());

        banner.setTitleFontSize(titleFontSize);
        banner.setSubtitleFontSize(subtitleFontSize);
        banner.setTitleColor(titleColor);
        banner.setSubtitleColor(subtitleColor);

        // The close button follows showClose, which the slot lookups may have set from the slot
        // configuration.
        banner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
        banner.buttonView.setOnClickListener(new CloseClickListener(banner, nativeAdData));

        try {
            // The background image is looked up by resource name. If the lookup throws, the big
            // image is skipped and the banner is still shown.
            int id = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);

            banner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
            banner.setBigImage(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole banner view is the click area passed to the SDK in bindAdToView.
        List<View> clickList = new ArrayList<>();

        clickList.add(banner);

        adContainer.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nativeAdData.bindAdToView(activity, adContainer, null, clickList);

        nativeAdData.setNativeAdEventListener(nativeEventListener);

        // bannerView now holds the NativeAdContainer, not the AdNativeBanner; setShowClose reaches
        // the banner through its first child.
        bannerView = adContainer;

        // An unparsable color string is ignored and the background is left unset.
        try {
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        } catch (Exception e) {
        }

        bannerContainer.addView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                defaultHeight));

        // Any pending refresh is replaced. With refresh 0 no timer is set, and the ad stays until
        // something else reloads.
        handler.removeCallbacks(refreshTask);

        if (refresh > 0) {
            handler.postDelayed(refreshTask, refresh * 1000);
        }

        // onSuccess fires on every native render, refreshes included.
        if (listener != null && activity != null) {
            listener.onSuccess();
        }

        if (autoShow) setVisible(true);
    }

    /**
     * Clamps the interval in seconds: 0 turns refresh off, any other value below 30 (negatives
     * too) becomes 30, and anything above 120 becomes 120. For example 10 gives 30 and 200 gives
     * 120. A live BannerView gets the value directly; a native view restarts the timer.
     */
    @Override
    public void setRefresh(int refresh) {
        this.refresh = refresh;

        if (this.refresh < 30 && this.refresh != 0) this.refresh = 30;
        if (this.refresh > 120) this.refresh = 120;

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

    /**
     * Stores the flag and updates a live view: a BannerView through its own setter, a native view
     * through the AdNativeBanner that is the container's first child.
     */
    @Override
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;

        if (bannerView != null) {
            try {
                if (bannerView instanceof BannerView) {
                    ((BannerView) bannerView).setShowClose(showClose);
                } else if (bannerView instanceof NativeAdContainer && ((NativeAdContainer) bannerView).getChildAt(0) instanceof AdNativeBanner) {
                    ((AdNativeBanner) ((NativeAdContainer) bannerView).getChildAt(0)).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NSLog.e("ad", "banner setShowClose:", e);
            }
        }
    }

    /**
     * Starts a new round, cancelling the timer and setting nativeNotReady so the first failure is
     * passed on. The BannerView path stops the old view's self-refresh, builds and adds a new view
     * and requests it. The native path reuses nativeAd and does nothing when it is null.
     */
    @Override
    public void loadAd() {
        if (handler != null) handler.removeCallbacks(refreshTask);

        nativeNotReady = true;

        if (!useNative) {
            if (bannerView != null && bannerView instanceof BannerView) {
                ((BannerView) bannerView).setRefresh(0);
            }

            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }

            // When no slot id is found, the fixed id below is used instead.
            String posId = getBannerPosId(activity);

            if (TsUtil.isEmpty(posId)) {
                posId = "11111111";
            }

            BannerView adView = new BannerView(activity, ADSize.BANNER, ADShow.getInstance().getAppId(activity, 0,
                    target, 1), posId);

            // The new view starts refreshing every 30 seconds whatever the refresh field holds; a
            // later setRefresh call changes it.
            adView.setRefresh(30);
            adView.setShowClose(showClose);

            adView.setADListener(new BannerAdListener());

            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }

            bannerView = adView;

            // The container was checked by checkPrecondition before this call was scheduled.
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    defaultHeight));

            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }

            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 0, posId);
            }

            // The outcome arrives in BannerAdListener.
            adView.loadAD();
        } else {
            if (nativeAd != null) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
                }

                nativeAd.loadData(adCount);
            }
        }
    }

    @Override
    public void removeBanner() {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "remove banner", e);
        }
    }

    /**
     * Also stores the value in autoShow, so after hiding, later loads do not show the banner by
     * themselves. Each call that makes it visible with reporting on records one exposure for the
     * current path.
     */
    @Override
    public void setVisible(boolean visible) {
        autoShow = visible;

        if (isReport && autoShow) {
            if (useNative) {
                ReportUtil.reportExposured(activity, 1, 10, getNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 1, 0, getBannerPosId(activity));
            }
        }

        if (bannerContainer != null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null or empty color falls back to fully transparent; an unparsable value is stored but not
     * applied.
     */
    @Override
    public void setBackgroupColor(String bgColor) {
        this.defaultBgColor = TsUtil.isEmpty(bgColor) ? "#00000000" : bgColor;

        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    /**
     * The style setters store values that showNativeAd applies the next time it builds a banner.
     */
    @Override
    public void setTitleFontSize(float size) {
        this.titleFontSize = size;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(size);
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
    public void setSubtitleFontSize(float size) {
        this.subtitleFontSize = size;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(size);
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
     * Callbacks for the BannerView path, which also fire on the view's own timed refreshes.
     */
    private class BannerAdListener extends AbstractBannerADListener {

        @Override
        public void onADReceiv() {
            // Marks the round as successful, so later failures from self-refresh are not sent to
            // the listener.
            nativeNotReady = false;

            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 0, getBannerPosId(activity));
            }

            if (listener != null && bannerView != null) {
                listener.onSuccess();

                if (autoShow) setVisible(true);
            }
        }

        @Override
        public void onNoAD(AdError error) {
            // Only the first failure of a round reaches the listener. Later ones, such as from
            // BannerView's own refresh, are only reported and logged.
            if (listener != null && nativeNotReady) {
                nativeNotReady = false;

                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 0, getBannerPosId(activity), error.getErrorMsg());
            }

            NSLog.e("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADOpenOverlay() {
            super.onADOpenOverlay();
        }

        @Override
        public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public void onADClicked() {
            super.onADClicked();

            if (isReport) {
                ReportUtil.reportClick(activity, 1, 0, getBannerPosId(activity));
            }
        }

        @Override
        public void onADClosed() {
            super.onADClosed();

            if (listener != null) listener.onClose();
        }

        @Override
        public void onADCloseOverlay() {
            super.onADCloseOverlay();
        }

        @Override
        public void onADExposure() {
            super.onADExposure();
        }

    }

    /**
     * Events from the bound native ad. Clicks are reported here, and errors decide whether to
     * retry or tell the listener.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {
        }

        @Override
        public void onADClicked() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
            }
        }

        @Override
        public void onADError(AdError error) {
            // Any pending refresh is cancelled first, so only the choice below schedules the next
            // one.
            handler.removeCallbacks(refreshTask);

            int code = error.getErrorCode();

            // These codes are retried after a delay: 5005 after 1800 seconds, 5009 after 60, and
            // 5004, 3001 and 3003 after 30. Any other code goes to the listener with no retry set.
            if (code == 5005 ||
                    code == 5004 ||
                    code == 5009 ||
                    code == 3001 ||
                    code == 3003) {
                int time = 30;

                if (code == 5005) {
                    time = 30 * 60;
                } else if (code == 5009) {
                    time = 60;
                }

                try {
                    handler.postDelayed(refreshTask, time * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (listener != null && activity != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            }

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), error.getErrorMsg());
            }
        }

        @Override
        public void onADStatusChanged() {

        }
    };

    /**
     * Handles taps on the native close button: it tells the listener, then clears the banner. If
     * either step throws, clearing is tried once more.
     */
    private class CloseClickListener implements View.OnClickListener {
        private ViewGroup banner;
        private NativeUnifiedADData adData;

        private CloseClickListener(ViewGroup banner, NativeUnifiedADData ad) {
            this.banner = banner;
            this.adData = ad;
        }

        @Override
        public void onClick(View v) {
            try {
                if (listener != null) listener.onClose();

                clearBanner();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustombanner.closedClick", e);

                try {
                    clearBanner();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns without scheduling anything when the Activity is null, finishing or destroyed
     * (checked only from API 17), or when nativeAd was never created.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            boolean destroyed = activity == null || activity.isFinishing();

            if (!destroyed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                destroyed = activity.isDestroyed();
            }

            if (nativeAd == null || destroyed) return;

            // Runs the process check on a new thread. It sends message 1 for foreground or visible
            // importance and 0 for any other, or -1 when it throws, for example on a null process
            // list. If the package's process is not listed, no message is sent and the timer chain
            // stops.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivityManager am = (ActivityManager) activity.getSystemService(
                                Context.ACTIVITY_SERVICE);
                        // 获得系统里正在运行的所有进程

                        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
                                .getRunningAppProcesses();

                        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo :
                                runningAppProcesses) {
                            //进程名
                            String processName = runningAppProcessInfo.processName;

                            if (processName.equals(activity.getPackageName())) {
                                if (runningAppProcessInfo.importance ==
                                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                        runningAppProcessInfo.importance ==
                                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                    handler.sendEmptyMessage(1);
                                    Log.e("========", "FOREGROUND");
                                } else {
                                    handler.sendEmptyMessage(0);
                                    Log.e("========", "BACKGROUND");
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(-1);
                        Log.e("========", "" + e);
                    }
                }
            }).start();
        }
    };

    /**
     * Cancels the native timer, turns off BannerView self-refresh and empties the container. It
     * leaves bannerView and nativeAd set, so later setter calls still reach the removed view.
     */
    private void clearBanner() {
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
     * On failure the listener gets onError with code -1 and the same message is thrown, so callers
     * of the init paths see both.
     */
    private void checkPrecondition() throws Exception {
        if (!TsUtil.isValidActivity(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }

        if (this.bannerContainer == null) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }
    }

    // 广告位ID
    private String getBannerPosId(Context ctx) {
        // Queried only while the cached id is empty. A successful lookup also reads the slot's
        // close setting into showClose, where 1 means show.
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(ctx, 0, target, 1);

            if (TextUtils.isEmpty(bannerPosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdSlot2 slot = ADShow.getInstance().getSlot(ctx, 10, target, 1);

                if (slot != null) {
                    showClose = slot.getShowClose() == 1;
                }
            }
        }

        return bannerPosId;
    }

    /**
     * Same caching as the banner id. A miss is logged at info level, because it only means initAd
     * uses BannerView.
     */
    private String getNativePosId(Context ctx) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(ctx, 10, target, 1);

            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                AdSlot2 slot = ADShow.getInstance().getSlot(ctx, 10, target, 1);

                if (slot != null) {
                    showClose = slot.getShowClose() == 1;
                }
            }
        }

        return nativePosId;
    }
}
