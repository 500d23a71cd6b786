/*
 * Shows a banner ad inside a view container of an Activity, preferring a self-rendered native ad
 * and falling back to the SDK's ready-made BannerView when no native position id is configured or
 * the first native request returns nothing. Each constructor settles the container and its height,
 * then initAd picks the path. loadNativeAd and loadAd start requests, and the SDK callbacks render
 * the ad, notify the listener and schedule refreshes. The shared field bannerView holds either a
 * BannerView or a NativeAdContainer, and that type decides how refresh and the close button are
 * handled. Native refreshes go through refreshTask, which checks on a worker thread whether the
 * app is in the foreground and posts a message to handler, which reloads or reschedules.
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

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.ResoureExchange;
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

/**
 * Holds the ad path state on top of the fields inherited from ABanner (activity, container,
 * current view, colours, refresh interval), and reports each request, success, click and exposure
 * through ReportUtil when isReport is set.
 */
public class BannerAdController2 extends ABanner {

    /**
     * Cached position ids. An empty value means not resolved yet, so the getters query ADShow
     * again on every call until it gets a non-empty id.
     */
    private String bannerPosId = "";
    private String nativePosId = "";
    /**
     * Non-null only on the native path; refreshTask does nothing while it is null.
     */
    private NativeUnifiedAD nativeAd;
    private NativeUnifiedADData nativeAdData = null;
    /**
     * Number of native ads asked for per loadData call; onADLoaded shows only the first non-video
     * one.
     */
    private int adCount = 1;
    /**
     * Selects the path that loadAd and setVisible follow. loadNativeAd sets it to true and
     * scheduleBannerLoad sets it to false.
     */
    private boolean useNative = false;
    /**
     * True from the start of a load until some ad arrives. While true, a native onNoAD falls back
     * to the banner path, and the banner onNoAD notifies the listener once and then clears it.
     */
    private boolean nativeNotReady = true;
    private BannerAdController2() {

    }

    /**
     * Finds the container by view id. clearBanner runs before any field is assigned, and any
     * failure there is only logged.
     */
    public BannerAdController2(Activity activity, int containerId, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // The 50dp default is kept unless the container declares a positive height; MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) are not positive, so they keep 50dp.
        defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            try {
                // A missing id returns null without throwing, and checkPrecondition reports it
                // later. A view that is not a ViewGroup fails the cast and becomes the thrown
                // initialisation exception.
                bannerContainer = (ViewGroup) this.activity.findViewById(containerId);
                if (bannerContainer != null) {
                    int h = bannerContainer.getLayoutParams().height;
                    if (h > 0) {
                        defaultHeight = h;
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        // Called even with a null container, so checkPrecondition can tell the listener and throw.
        initAd(bannerContainer);
    }


    /**
     * Uses the caller's container as is; a null container is reported by checkPrecondition inside
     * initAd.
     */
    public BannerAdController2(Activity activity, ViewGroup container, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = container;
        this.target = target;
        this.listener = listener;
        defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.bannerContainer != null) {
            int h = this.bannerContainer.getLayoutParams().height;
            if (h > 0) {
                defaultHeight = h;
            }
        }
        initAd(container);
    }

    /**
     * Builds its own FrameLayout and adds it over the Activity content, so no container from the
     * layout is needed.
     */
    public BannerAdController2(Activity activity, BannerPosition position, int offset, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeUtil.dip2px(activity, 50.0F);

        if (this.activity != null) {
            // The height is fixed at 50dp and the offset becomes a top margin for TOP; every other
            // position is treated as bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                params.topMargin = offset;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                params.bottomMargin = offset;
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }

            this.bannerContainer = new FrameLayout(this.activity);
            this.activity.addContentView(bannerContainer, params);
            // Marks the container as one this controller added to the window.
            this.isWindow = true;
        }
        initAd(bannerContainer);
    }

    /**
     * Resolves the banner id lazily and takes the close-button setting from the slot config only
     * when an id is found.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
            if (TextUtils.isEmpty(bannerPosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                com.calvoria.ad.AdSlot2 ro = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (ro != null) {
                    showClose = (ro.getShowClose() == 1);
                }
            }
        }
        return bannerPosId;
    }

    /**
     * Switches to the banner path. checkPrecondition throws before anything is scheduled, a
     * pending native refresh is cancelled, and the container is hidden first when autoShow is off,
     * so the ad loads out of sight.
     */
    private void scheduleBannerLoad() throws Exception {
        useNative = false;
        checkPrecondition();
        try {
            if (handler != null) handler.removeCallbacks(refreshTask);
            if (!autoShow) {
                setVisible(false);
            }
            // The 100ms delay runs loadAd later on the container's UI thread, not inside this
            // call.
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100);
        } catch (Exception e) {
            // Any failure here removes a half-built banner and rethrows as a generic
            // initialisation error.
            NSLog.e("ad", "init", e);
            if (bannerView != null) {
                clearBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    private void initAd(ViewGroup container) throws Exception {
        // isReport must be set before the first request, because every callback checks it.
        isReport = ADShow.isRt(activity);
        String ntid = getNativePosId(activity);
        // A non-empty native id selects the native path; otherwise the banner path starts at once.
        if (ntid != null && ntid.length() > 0) {
            loadNativeAd(ntid);
        } else {
            scheduleBannerLoad();
        }
    }

    /**
     * Creates the native loader. Its callback either renders, retries via refreshTask, or falls
     * back to the banner path.
     */
    private void loadNativeAd(String ntid) throws Exception {
        useNative = true;
        checkPrecondition();
        nativeAd = new NativeUnifiedAD(activity,
                ADShow.getInstance().getAppId(activity, 10, target, 1),
                ntid,
                new NativeADUnifiedListener() {
                    @Override
                    public void onADLoaded(List<NativeUnifiedADData> list) {
                        // An empty result keeps the current view and retries through refreshTask
                        // after 30 seconds.
                        if (list == null || list.size() == 0) {
                            try {
                                handler.removeCallbacks(refreshTask);
                                handler.postDelayed(refreshTask, 30000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Cleared here so that a later onNoAD for this loader retries instead of
                        // falling back to a banner.
                        nativeNotReady = false;
                        nativeAdData = null;
                        for (int i = 0; i < list.size(); i++) {
                            // pattern type 2 is a video ad, which this banner does not render
                            if (list.get(i).getAdPatternType() != 2) {
                                nativeAdData = list.get(i);
                                break;
                            }
                        }
                        // Every ad in the list was type 2, so the same 30-second retry applies.
                        if (nativeAdData == null) {
                            try {
                                handler.removeCallbacks(refreshTask);
                                handler.postDelayed(refreshTask, 30000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        if (isReport) {
                            ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
                        }
                        // Rendering is posted to handler, so view work runs on the thread whose
                        // looper handler was created with.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNativeAd();
                            }
                        });
                    }

                    @Override
                    public void onNoAD(AdError error) {
                        // The first failure after a load falls back to the banner. A failure after
                        // an ad has already arrived keeps the current view and retries native in
                        // 30 seconds.
                        handler.removeCallbacks(refreshTask);
                        NSLog.i("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
                        if (isReport) {
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), error.getErrorMsg());
                        }
                        try {
                            if (nativeNotReady) {
                                NSLog.i("ad", "没有原生自渲染，取原生banner");
                                scheduleBannerLoad();
                            } else {
                                handler.postDelayed(refreshTask, 30000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The fallback throws when the Activity or container is no longer
                            // valid, and then the SDK error is passed to the listener.
                            if (listener != null && activity != null) {
                                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                            }
                        }
                    }
                });
        if (nativeAd == null) {
            scheduleBannerLoad();
        } else {
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
            }
            // A request report is sent before loadData; the result arrives in the listener above.
            nativeAd.loadData(adCount);
        }
    }

    /**
     * An empty result here is what sends initAd to the banner path.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                com.calvoria.ad.AdSlot2 ro = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (ro != null) {
                    showClose = (ro.getShowClose() == 1);
                }
            }
        }
        return nativePosId;
    }

    /**
     * Replaces whatever the container shows with a freshly built native banner. It requires
     * nativeAdData to be set by onADLoaded.
     */
    private void showNativeAd() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        List<String> imgList = new ArrayList<String>();
        // Picks one image source: the icon if present, else the main image, else the whole image
        // list. An ad with no icon but an image URL shows just that one image.
        if (!TsUtil.isEmpty(nativeAdData.getIconUrl())) {
            imgList.add(nativeAdData.getIconUrl());
        } else if (!TsUtil.isEmpty(nativeAdData.getImgUrl())) {
            imgList.add(nativeAdData.getImgUrl());
        } else {
            imgList.addAll(nativeAdData.getImgList());
        }
        // The SDK binds clicks and exposure to this NativeAdContainer, so the custom banner view
        // goes inside it.
        NativeAdContainer container = new NativeAdContainer(activity);
        AdNativeBanner banner = new AdNativeBanner(activity);
        banner.setHeight(defaultHeight);
        banner.setImages(imgList);
        banner.setTitle(nativeAdData.getTitle());
        banner.setText(nativeAdData.getDesc());

        // Styling comes from the values last set through the setters below.
        banner.setTitleFontSize(titleFontSize);
        banner.setSubtitleFontSize(subtitleFontSize);
        banner.setTitleColor(titleColor);
        banner.setSubtitleColor(subtitleColor);

        // The close button follows showClose, and clicking it clears the whole banner.
        banner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
        banner.buttonView.setOnClickListener(new CloseClickListener(banner, nativeAdData));

        // The default background image is looked up by resource name. If the lookup fails, the
        // banner is shown without it.
        try {
            int id = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);
            banner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
            banner.setBigImage(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole banner view is registered as the clickable area.
        List<View> clickViewList = new ArrayList<View>();
        clickViewList.add(banner);

        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeAdData.bindAdToView(activity, container, null, clickViewList);
        nativeAdData.setNativeAdEventListener(nativeEventListener);
        // Storing the container, not a BannerView, is what makes handler and setRefresh use
        // refreshTask for this ad.
        bannerView = container;
        {
            try {
                // An unparsable colour string is ignored and leaves the background unchanged.
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
        bannerContainer.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
        // Reschedules the native refresh. The refresh value is in seconds and 0 disables it; for
        // example, 45 posts refreshTask after 45000ms.
        handler.removeCallbacks(refreshTask);
        if (refresh > 0) {
            handler.postDelayed(refreshTask, refresh * 1000);
        }
        if (listener != null && activity != null) {
            listener.onSuccess();
        }
        // Showing also sends an exposure report through setVisible.
        if (autoShow) {
            setVisible(true);
        }
    }

    /**
     * Handles the native close button: the listener gets onClose, then the banner is cleared.
     */
    class CloseClickListener implements View.OnClickListener {

        private ViewGroup banner;
        private NativeUnifiedADData adData;

        private CloseClickListener(ViewGroup banner, NativeUnifiedADData adData) {
            this.banner = banner;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                // If the listener throws, clearBanner is tried once more, so the banner still goes
                // away.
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
     * Native runtime events: clicks are reported, and errors either retry later or reach the
     * listener.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public void onADClicked() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
            }
        }

        @Override
        public void onADError(AdError adError) {
            // Any pending refresh is cancelled first, so only the delay chosen below applies.
            handler.removeCallbacks(refreshTask);
            int code = adError.getErrorCode();
            // these codes are treated as temporary: retry later instead of reporting an error
            if (code == 5005 || code == 5004 || code == 5009 ||
                    code == 3001 || code == 3003) {
                // Delay in seconds: 5005 waits 30*60 = 1800, 5009 waits 60, and 5004, 3001 and
                // 3003 wait 30. Other codes go to the listener with no retry.
                int delay = 30;
                if (code == 5005) {
                    delay = 30 * 60;
                } else if (code == 5009) {
                    delay = 60;
                }
                try {
                    handler.postDelayed(refreshTask, delay * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (listener != null && activity != null) {
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            }
            // The error is reported whichever branch was taken.
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
            }
        }

        @Override
        public void onADExposed() {

        }

        @Override
        public void onADStatusChanged() {

        }
    };

    /**
     * Periodic native refresh. It stops quietly if the Activity is gone or finishing (isDestroyed
     * is checked only on API 17+), and it runs only on the native path.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            boolean destory = (activity == null || activity.isFinishing());
            if ((!destory) && (Build.VERSION.SDK_INT >= 17)) {
                destory = activity.isDestroyed();
            }
            if ((nativeAd != null) && (!destory)) {
                // only reload while the app is in the foreground
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                                if (processInfo.processName.equals(activity.getPackageName())) {
                                    // FOREGROUND or VISIBLE importance sends 1 (reload). Anything
                                    // else sends 0 (check again later). If the package is not in
                                    // the list, no message is sent and the refresh chain ends.
                                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                            && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(0);
                                        Log.e("========", "BACKGROUND");
                                    } else {
                                        handler.sendEmptyMessage(1);
                                        Log.e("========", "FOREGROUND");
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception sends -1, which handler treats like the background
                            // case.
                            handler.sendEmptyMessage(-1);
                            Log.e("========", "" + e);
                        }
                    }
                }).start();
            }
        }
    };
    /**
     * Bound to the looper of the thread that creates the controller, so reloads and view changes
     * run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case -1:
                    // A BannerView refreshes itself, so a retry is scheduled only when the current
                    // view is a native container or nothing.
                    if ((bannerView == null) || (!(bannerView instanceof BannerView))) {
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
                    // Reloads only while the Activity is still valid. A successful load
                    // reschedules through showNativeAd, and a failure through onNoAD.
                    if (nativeAd != null && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadData(adCount);
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Stops both refresh mechanisms (the posted refreshTask and BannerView's own timer) and
     * empties the container. bannerView keeps its reference and the visibility is unchanged.
     */
    private void clearBanner() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (bannerView != null && bannerView instanceof BannerView) ((BannerView) bannerView).setRefresh(0);
        if (bannerContainer != null) bannerContainer.removeAllViews();
    }

    /**
     * Checks the Activity first, then the container. Each failure notifies the listener and also
     * throws, so callers stop before any request.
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
     * Public reload, also run by scheduleBannerLoad. It resets nativeNotReady so the next result
     * counts as the first for this load.
     */
    @Override
    public void loadAd() {
        if (handler != null) handler.removeCallbacks(refreshTask);
        nativeNotReady = true;
        // The native path reuses the existing loader and does nothing if none was created.
        if (useNative) {
            if (nativeAd != null) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
                }
                nativeAd.loadData(adCount);
            }
            return;
        }
        // The old BannerView's self-refresh is switched off before it is replaced.
        if ((bannerView != null) && (bannerView instanceof BannerView)) {
            ((BannerView) bannerView).setRefresh(0);
        }
        if (bannerContainer.getChildCount() > 0) {
            bannerContainer.removeAllViews();
        }
        String posid = getBannerPosId(activity);
        // An empty id is replaced by a fixed constant id before the BannerView is built.
        if (TsUtil.isEmpty(posid)) {
            posid = "11111111";
        }
        BannerView bv = new BannerView(activity, ADSize.BANNER,
                ADShow.getInstance().getAppId(activity, 0, target, 1),
                posid);
        // Starts with a 30-second self-refresh; setRefresh can change it later.
        bv.setRefresh(30);
        bv.setShowClose(showClose);
        bv.setADListener(new BannerAdListener());
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        bannerView = bv;
        bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
        {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 0, posid);
        }
        ((BannerView) bannerView).loadAD();

    }


    /**
     * Same as clearBanner, but any failure is only logged.
     */
    @Override
    public void removeBanner() {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "remove banner", e);
        }
    }

    /**
     * An empty colour becomes fully transparent. If parsing fails, the current background is kept,
     * but the stored string is still used by later ads.
     */
    @Override
    public void setBackgroupColor(String bgcolor) {
        defaultBgColor = TsUtil.isEmpty(bgcolor) ? "#00000000" : bgcolor;
        if (bannerView != null) {
            {
                try {
                    bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clamps the interval to 0 (off) or 30 to 120 seconds. For example, 15 becomes 30, -5 becomes
     * 30, 200 becomes 120 and 0 stays 0. A BannerView gets the value directly; a native view has
     * refreshTask rescheduled.
     */
    @Override
    public void setRefresh(int refresh) {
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

    /**
     * Applies at once to whichever view type is showing. For a native container it reaches the
     * close button through the container's first child, and it is also stored for later ads.
     */
    @Override
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
        View banner = bannerView;
        try {
            if (banner != null) {
                if (bannerView instanceof BannerView) {
                    ((BannerView) bannerView).setShowClose(showClose);
                } else if (banner instanceof NativeAdContainer && ((NativeAdContainer) banner).getChildAt(0) instanceof AdNativeBanner) {
                    ((AdNativeBanner) ((NativeAdContainer) banner).getChildAt(0)).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NSLog.e("ad", "banner setShowClose:", e);
        }
    }

    /**
     * The stored colour is used by the next showNativeAd when it styles its AdNativeBanner.
     */
    @Override
    public void setSubtitleColor(String subtitleColor) {
        this.subtitleColor = subtitleColor;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
        }
    }

    /**
     * The stored size is used by the next showNativeAd when it styles its AdNativeBanner.
     */
    @Override
    public void setSubtitleFontSize(float fontSize) {
        this.subtitleFontSize = fontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(fontSize);
        }
    }

    /**
     * The stored title colour is used by the next showNativeAd.
     */
    @Override
    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleColor(titleColor);
        }
    }

    /**
     * The stored title size is used by the next showNativeAd.
     */
    @Override
    public void setTitleFontSize(float fontSize) {
        this.titleFontSize = fontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(fontSize);
        }
    }

    /**
     * Also sets autoShow, so later loads keep this choice. Every call with true sends an exposure
     * report for the current path, even if the container was already visible.
     */
    @Override
    public void setVisible(boolean visible) {
        autoShow = visible;
        if (isReport && visible) {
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
     * Callbacks of the BannerView path; most just defer to the SDK base class.
     */
    class BannerAdListener extends AbstractBannerADListener {
        @Override
        public void onADClicked() {
            super.onADClicked();
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 0, getBannerPosId(activity));
            }
        }

        @Override
        public void onADCloseOverlay() {
            super.onADCloseOverlay();
        }

        @Override
        public void onADClosed() {
            // Closing from the BannerView's own button is passed to the listener; the view is left
            // in place.
            super.onADClosed();
            if (listener != null) {
                listener.onClose();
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
        public void onADOpenOverlay() {
            super.onADOpenOverlay();
        }

        @Override
        public void onADReceiv() {
            // Cleared so that later no-ad results from the BannerView's self-refresh do not reach
            // the listener.
            nativeNotReady = false;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 0, getBannerPosId(activity));
            }
            // Success is only signalled while a view is held; when autoShow is on, the container
            // is also shown and an exposure reported.
            if (listener != null && bannerView != null) {
                listener.onSuccess();
                if (autoShow) setVisible(true);
            }
        }

        @Override
        public void onNoAD(AdError adError) {

            // The listener hears about at most one failure per load: the first one, before any ad
            // arrived. Later failures are only reported and logged.
            if (listener != null && nativeNotReady) {
                nativeNotReady = false;
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 0, getBannerPosId(activity), adError.getErrorMsg());
            }
            NSLog.e("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }
    }

}
