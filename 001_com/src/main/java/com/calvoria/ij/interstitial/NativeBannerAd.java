/*
 * Shows a banner ad in a given or newly created container: it first tries a native ad that this
 * code lays out itself, and falls back to the ad library's ready-made UnifiedBannerView when no
 * native position ID is configured or the first native request returns no ad. Each constructor
 * clears old views, works out the container and height, and calls initBanner, which picks the
 * path. The native path refreshes itself through refreshRunnable and the Handler; the ready-made
 * banner refreshes itself every 30 s. The nativeLoading flag records which path is active. The
 * nativeFallbackPending flag decides whether a failure switches paths or reaches the listener.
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
import com.calvoria.ij.h.util.ResoureExchange;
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
 * @description: banner:底部/顶部
 */
public class NativeBannerAd extends ABanner {
    
    /**
     * Banner position ID (type 0), fetched once by fetchPosId; it stays empty while lookups return
     * nothing, so each call asks ADShow again.
     */
    private String cachedPosId = "";
    private NativeUnifiedAD nativeAd;
    /**
     * Native position ID (type 10), cached the same way by fetchNativePosId; a non-empty value
     * sends initBanner down the native path.
     */
    private String           cachedNativePosId = "";//自渲染posid
    /**
     * Entry chosen from the last native load; showNativeBanner reads it and must only run after
     * onADLoaded has set it.
     */
    private NativeUnifiedADData nativeData = null;
    /**
     * Number of ads requested from the native loader on each loadData call.
     */
    private int           adCount  = 1;
    /**
     * True while the native path is active; initAd sets it to false for the banner path, and
     * loadAd and setVisible branch on it.
     */
    private                 boolean              nativeLoading = false;
    /**
     * True until the first load on the current path succeeds; while it is true, a native failure
     * switches to the banner path and a banner failure reaches the listener once.
     */
    private                 boolean              nativeFallbackPending = true;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * construction has to happen on a thread with a looper, normally the main thread; the refresh
     * checks and the native UI work all run through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from refreshRunnable's worker thread: 1 means the app is in the
            // foreground or visible, 0 means it is in the background, and -1 means the process
            // check threw.
            switch (msg.what) {
                // Foreground: request fresh native data; the result arrives in onADLoaded, and
                // showNativeBanner arms the next refresh.
                case 1:
                    if (nativeAd != null && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadData(adCount);
                    }
                    break;
                // Background or a failed check: nothing is loaded, and the check is simply tried
                // again one refresh period later.
                case -1:
                case 0:
                    // Skipped for UnifiedBannerView, which runs its own 30 s rotation; only the
                    // native layout depends on this timer.
                    if (bannerView == null || !(bannerView instanceof UnifiedBannerView)) {
                        try {
                            handler.removeCallbacks(refreshRunnable);
                            // A refresh of 0 turns rotation off, so the timer chain ends here.
                            if (refresh > 0) {
                                handler.postDelayed(refreshRunnable, refresh * 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * 原生自渲染事件监听
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public void onADStatusChanged() {
        }

        @Override
        public void onADError(AdError adError) {
            // Stops any pending refresh first so that only the delay chosen below stays armed.
            handler.removeCallbacks(refreshRunnable);
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 10, fetchNativePosId(activity), adError.getErrorMsg());
            }
            // For these five codes the refresh is retried later instead of failing: 30 minutes for
            // 5005, 60 s for 5009 and 30 s for the rest; any other code goes to the listener and
            // the timer is not re-armed.
            if (adError.getErrorCode() == 5005 || adError.getErrorCode() == 5004 || adError.getErrorCode() == 5009||adError.getErrorCode() == 3001||adError.getErrorCode() == 3003) {
                int second = 30;
                if (adError.getErrorCode() == 5005) {
                    second = 30 * 60;
                } else if (adError.getErrorCode() == 5009) {
                    second = 60;
                }
                try {
                    // second is in seconds; for example 5005 gives 30 * 60 = 1800 s, posted as
                    // 1,800,000 ms.
                    handler.postDelayed(refreshRunnable, second * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (listener != null && activity != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }

        @Override
        public void onADExposed() {
        }

        @Override
        public void onADClicked() {
            // Clicks are reported only when ADShow.isRt enabled reporting for this activity in
            // initBanner.
            if (isReport)
                ReportUtil.reportClick(activity, 1, 10, fetchNativePosId(activity));
        }
    };
    //定时刷新：检查应用是否在前台，前台时重新拉取自渲染广告
    private Runnable     refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // isDestroyed needs API 17 (JELLY_BEAN_MR1), so on older devices only null and
            // isFinishing are checked.
            boolean destroy = activity == null || activity.isFinishing();
            if (!destroy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                destroy = activity.isDestroyed();
            }
            if (nativeAd != null && !destroy) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityManager am             = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                            // The loop returns after the first process whose name equals the
                            // package name; if none matches, no message is sent and no further
                            // refresh is scheduled from here.
                            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                                if (appProcess.processName.equals(activity.getPackageName())) {
                                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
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
                            handler.sendEmptyMessage(-1);
                            Log.e("========", "" + e);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Private no-argument constructor; instances are built only through the three public
     * constructors.
     */
    private NativeBannerAd() {
    }

    /**
     * 通过容器ID创建banner
     *
     * @param activity 当前页面
     * @param container_id container_id
     * @param listener 监听
     * @throws Exception Exception
     */
    public NativeBannerAd(Activity activity, int container_id, boolean current, String target, ADListener listener) throws Exception {
        // Clears a banner that may have been left in the container's views; any failure is logged,
        // because the new banner is still built.
        try {
            destroyBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        autoShow = current;
        this.listener = listener;
        this.target = target;
        // The height defaults to 50 dp and is replaced by the container's own layout height only
        // when that height is a fixed positive value; MATCH_PARENT and WRAP_CONTENT are negative
        // and keep 50 dp.
        defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            try {
                // Any failure while finding the container or reading its layout params, a null
                // LayoutParams included, becomes the checked "init failed, ad container not found"
                // Exception.
                bannerContainer = (ViewGroup) activity.findViewById(container_id);
                if (bannerContainer != null) {
                    ViewGroup.LayoutParams lp = bannerContainer.getLayoutParams();
                    if (lp.height > 0) {
                        defaultHeight = lp.height;
                    }
                }
            } catch (Exception e) {
                //初始化失败
                NSLog.e("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        initBanner(bannerContainer);
    }

    /**
     * 通过容器创建banner
     *
     * @param activity 当前页面
     * @param adContainer 广告容器
     * @param listener 监听
     */
    public NativeBannerAd(Activity activity, ViewGroup adContainer, boolean current, String target, ADListener listener) {
        try {
            destroyBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity = activity;
        autoShow = current;
        bannerContainer = adContainer;
        this.target = target;
        this.listener = listener;
        // Same sizing as the ID-based constructor, but the container is passed in, and a null one
        // is only caught later by checkPreconditions.
        defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (bannerContainer != null) {
            ViewGroup.LayoutParams lp = bannerContainer.getLayoutParams();
            if (lp.height > 0) {
                defaultHeight = lp.height;
            }
        }
        initBanner(adContainer);
    }

    /**
     * 顶部或底部悬浮,加到contentView
     *
     * @param activity 当前页面
     * @param type     type
     * @param position 边距
     * @param current  current
     * @param target   target
     * @param listener listener
     */
    public NativeBannerAd(Activity activity, BannerPosition type, int position, boolean current, String target, ADListener listener) {
        try {
            destroyBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        autoShow = current;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            // Creates a full-width floating strip of the default height, pinned to the top or
            // bottom of the content view, with position used as the margin from that edge.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if (type == BannerPosition.TOP) {
                lp.topMargin = position;
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else {
                lp.bottomMargin = position;
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, lp);
            // Records that this banner added its own container to the window content.
            isWindow = true;
        }
        initBanner(bannerContainer);
    }

    /**
     * Looks up and caches the banner ID; when one is found it also sets showClose from the close
     * flag of the slot that ADShow returns.
     */
    private String fetchPosId(Context context) {
        if (TextUtils.isEmpty(cachedPosId)) {
            cachedPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
            if (TextUtils.isEmpty(cachedPosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdSlot2 wxSlot = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (wxSlot != null) {
                    showClose = wxSlot.getCloseFlag() == 1;
                }
            }
        }
        return cachedPosId;
    }

    /**
     * 初始化banner广告
     */
    private void initAd() {
        // Switches to the banner path: it clears nativeLoading, checks the activity and container,
        // and starts loadAd after 100 ms on the container's message queue.
        try {
            nativeLoading = false;
            checkPreconditions();
            try {
                if (handler != null) {
                    handler.removeCallbacks(refreshRunnable);
                }
                // With autoShow off, the container stays hidden until setVisible(true).
                if (!autoShow) {
                    setVisible(false);
                }
                bannerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 100);
            } catch (Exception e) {
                NSLog.e("ad", "init", e);
                // Clears a half-built banner before reporting the failure to the caller.
                if (bannerView != null)
                    destroyBanner();
                throw new Exception("初始化失败");
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions, including those thrown by checkPreconditions, unchecked
            // through sneakyThrow so the method needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * 初始化banner广告
     *
     * @param bannerContainer_res 容器
     */
    private void initBanner(ViewGroup bannerContainer_res) {
        // Reporting is decided once per instance, here, and every Report call below checks
        // isReport.
        isReport = ADShow.isRt(activity);
        String posId = fetchNativePosId(activity);
        // A native position ID takes priority; without one the banner path is used directly.
        if (posId != null && posId.length() > 0) {
            loadNativeAd(posId);
        } else {
            initAd();
        }
    }

    /**
     * 加载自渲染广告
     */
    private void loadNativeAd(String posId) {
        // Sets the native flag before checking preconditions, so a failed check still leaves
        // setVisible and loadAd on the native path.
        nativeLoading = true;
        checkPreconditions();
        // The app ID is looked up with the same type 10 and target as the native position ID.
        nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId,
                new NativeADUnifiedListener() {
                    @Override
                    public void onADLoaded(List<NativeUnifiedADData> list) {
                        // An empty result schedules a retry in 30 s without telling the listener.
                        if (list == null || list.size() == 0) {
                            //	数据为空
                            try {
                                handler.removeCallbacks(refreshRunnable);
                                handler.postDelayed(refreshRunnable, 30 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any non-empty result ends the fallback window, so later native
                            // failures retry on the timer instead of switching to the banner path.
                            nativeFallbackPending = false;
                            for (int i = 0; i < list.size(); i++) {
                                NativeUnifiedADData adData = list.get(i);
                                // Picks the first entry whose pattern type is not 2; nativeData
                                // keeps any earlier value when none qualifies.
                                if (adData.getAdPatternType() != 2) {
                                    nativeData = list.get(i);
                                    break;
                                }
                            }
                            //	没有可用的数据,继续请求
                            if (nativeData == null) {
                                // No usable entry: asks for more at once, with the timer removed
                                // so that two refresh chains never run together.
                                try {
                                    handler.removeCallbacks(refreshRunnable);
                                    nativeAd.loadData(adCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // showNativeBanner touches views, so it is posted to the handler
                                // rather than run inside the callback.
                                if (isReport)
                                    ReportUtil.reportRequestSucc(activity, 1, 10, fetchNativePosId(activity));
                                //	显示原生banner
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNativeBanner();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // Logs the code and message from the library with every native no-ad
                        // result.
                        NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
                        handler.removeCallbacks(refreshRunnable);
                        if (isReport) {
                            ReportUtil.reportRequestError(activity, 1, 10, fetchNativePosId(activity), adError.getErrorMsg());
                        }
                        try {
                            // The first failure of a native load started by initBanner or loadAd
                            // switches to the banner path; once native data has arrived, failures
                            // only retry every 30 s.
                            if (nativeFallbackPending) {
                                NSLog.i("ad", "没有原生自渲染，取原生banner");
                                initAd();
                            } else {
                                handler.postDelayed(refreshRunnable, 30 * 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only a failure to start the banner path reaches the listener from
                            // here.
                            if (listener != null && activity != null) {
                                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                            }
                        }
                    }
                });
        if (nativeAd == null) {
            //	直接取原生banner
            initAd();
        } else {
            // Request reporting happens before loadData, so every request is counted even if no
            // callback follows.
            if (isReport)
                ReportUtil.reportRequest(activity, 1, 10, fetchNativePosId(activity));
            nativeAd.loadData(adCount);
        }
    }

    /**
     * Same lazy caching as fetchPosId, with type 10; an empty result is only logged at info level
     * because the banner path then takes over.
     */
    private String fetchNativePosId(Context context) {
        if (TextUtils.isEmpty(cachedNativePosId)) {
            cachedNativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
            if (TextUtils.isEmpty(cachedNativePosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                AdSlot2 tSlot = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (tSlot != null) {
                    showClose = tSlot.getCloseFlag() == 1;
                }
            }
        }
        return cachedNativePosId;
    }

    /**
     * 展示原生banner
     */
    private void showNativeBanner() {
        // Removes the previous banner or native layout so the container only ever holds one.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }

        // Image choice: the icon URL if present, otherwise the single image URL, otherwise the
        // whole image list, so one ad with both an icon and images shows only the icon.
        List<String> imgList = new ArrayList<>();
        if (!TsUtil.isEmpty(nativeData.getIconUrl())) {
            imgList.add(nativeData.getIconUrl());
        } else if (!TsUtil.isEmpty(nativeData.getImgUrl())) {
            imgList.add(nativeData.getImgUrl());
        } else {
            imgList.addAll(nativeData.getImgList());
        }

        //	创建容器
        NativeAdContainer container = new NativeAdContainer(activity);

        //	创建一个广告布局
        final AdNativeBanner adNativeBanner = new AdNativeBanner(activity);
        // Layout, fonts and colors come from the fields inherited from ABanner, so setters called
        // before this point take effect here.
        adNativeBanner.setHeight(defaultHeight);
        adNativeBanner.setImages(imgList);
        adNativeBanner.setTitle(nativeData.getTitle());
        adNativeBanner.setText(nativeData.getDesc());
        adNativeBanner.setTitleFontSize(titleFontSize);
        adNativeBanner.setSubtitleFontSize(subtitleFontSize);
        adNativeBanner.setTitleColor(titleColor);
        adNativeBanner.setSubtitleColor(subtitleColor);

        // The close button follows showClose, which the slot lookups or setShowClose may have set.
        adNativeBanner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
        adNativeBanner.buttonView.setOnClickListener(new CloseClickListener(adNativeBanner, nativeData));
        try {
            // The fallback background image is looked up by resource name; a missing drawable only
            // skips the background image.
            int defaultImgId = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);
            adNativeBanner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
            adNativeBanner.setBigImage(defaultImgId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //	绑定广告数据
        List<View> clickableViews = new ArrayList<>();
        // The whole layout is the clickable area; bindAdToView wires clicks and exposure to the
        // NativeAdContainer that wraps it.
        clickableViews.add(adNativeBanner);
        container.addView(adNativeBanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeData.bindAdToView(activity, container, null, clickableViews);
        nativeData.setNativeAdEventListener(nativeEventListener);
        // bannerView now holds the NativeAdContainer, which later setters test for with
        // instanceof.
        bannerView = container;
        try {
            // An invalid color string is ignored and leaves the default background.
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        } catch (Exception e) {
        }
        bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
        // Re-arms rotation from the time this ad is displayed; each foreground refresh that
        // succeeds comes back here.
        handler.removeCallbacks(refreshRunnable);
        if (refresh > 0) {
            handler.postDelayed(refreshRunnable, refresh * 1000);
        }
        if (listener != null && activity != null) {
            listener.onSuccess();
        }
        // autoShow also triggers exposure reporting through setVisible.
        if (autoShow) {
            setVisible(true);
        }
    }

    /**
     * 销毁
     */
    private void destroyBanner() {
        // Cancels the native refresh timer first, so a pending run cannot load into a cleared
        // container.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (bannerView != null) {
            // The ready-made banner has its own rotation, so it is set to 0 before destroy to stop
            // it.
            if (bannerView instanceof UnifiedBannerView) {
                ((UnifiedBannerView) bannerView).setRefresh(0);
                ((UnifiedBannerView) bannerView).destroy();
            }
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    /**
     * Tells the listener with code -1 before throwing, so callers that catch the exception still
     * have the error delivered to the listener.
     */
    private void checkPreconditions() {
        try {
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
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd() {
        // Reloads on whichever path is active, and re-opens the fallback window so the next
        // failure is handled as a first failure.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        nativeFallbackPending = true;
        // Banner path: replaces any previous view with a new UnifiedBannerView.
        if (!nativeLoading) {
            if (bannerView != null) {
                if (bannerView instanceof UnifiedBannerView) {
                    ((UnifiedBannerView) bannerView).setRefresh(0);
                    ((UnifiedBannerView) bannerView).destroy();
                }
            }
            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }
            // An empty banner ID is replaced with the fixed fallback value below, so a view is
            // still created and the library reports the failure.
            String posId = fetchPosId(activity);
            if (TsUtil.isEmpty(posId)) posId = "11111111";
            // Sized to defaultHeight and given a 30 s built-in rotation; the native
            // refreshRunnable is not used on this path.
            UnifiedBannerView view = new UnifiedBannerView(activity,
                    ADShow.getInstance().getAppId(activity, 0, target, 1), posId,
                    new BannerAdListener());
            //30秒自动轮播
            view.setRefresh(30);

            bannerView = view;
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
            if (isReport)
                ReportUtil.reportRequest(activity, 1, 0, posId);
            // 加载广告
            view.loadAD();
        } else {
            // Native path: only a new request is sent; onADLoaded or onNoAD continue from there.
            if (nativeAd != null) {
                if (isReport)
                    ReportUtil.reportRequest(activity, 1, 10, fetchNativePosId(activity));
                nativeAd.loadData(adCount);
            }
        }
    }

    /**
     * 移除
     */
    @Override
    public void removeBanner() {
        // Failures are logged and not passed to the caller.
        try {
            destroyBanner();
        } catch (Exception e) {
            NSLog.e("ad", "remove banner", e);
        }
    }

    /**
     * 设置背景色
     *
     * @param backgrounp_color background_color
     */
    @Override
    public void setBackgroupColor(String backgrounp_color) {
        // An empty value selects fully transparent; the value is applied right away and kept for
        // later views.
        defaultBgColor = TsUtil.isEmpty(backgrounp_color) ? "#00000000" : backgrounp_color;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 设置自动刷新，为0或30~120之间的数字，单位为s
     *
     * @param refresherVal refresherVal
     */
    @Override
    public void setRefresh(int refresherVal) {
        // Clamps the value: 0 stays off, any other value below 30, negatives included, becomes 30,
        // and values above 120 become 120; for example 15 gives 30, 200 gives 120, and -5 gives
        // 30.
        refresh = refresherVal;
        if (refresh < 30 && refresh != 0)
            refresh = 30;
        if (refresh > 120)
            refresh = 120;
        if (bannerView != null) {
            // The ready-made banner takes the period directly; the native layout is rescheduled on
            // the handler with the new period.
            if (bannerView instanceof UnifiedBannerView) {
                ((UnifiedBannerView) bannerView).setRefresh(refresh);
            } else {
                handler.removeCallbacks(refreshRunnable);
                if (refresh > 0) {
                    handler.postDelayed(refreshRunnable, refresh * 1000);
                }
            }
        }

    }

    /**
     * 设置是否显示关闭按钮
     *
     * @param show show
     */
    @Override
    public void setShowClose(boolean show) {
        // The value is stored for the next native layout and applied at once to the close button
        // of a native layout that is showing.
        this.showClose = show;
        View v = bannerView;
        try {
            if (v != null) {
                if (bannerView instanceof NativeAdContainer && ((NativeAdContainer) bannerView).getChildAt(0) instanceof AdNativeBanner) {
                    ((AdNativeBanner) ((NativeAdContainer) bannerView).getChildAt(0)).buttonView
                            .setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NSLog.e("ad", "banner setShowClose:", e);
        }
    }

    /**
     * @param titleColor titleColor
     */
    @Override
    public void setTitleColor(String titleColor) {
        // Applied at once only when bannerView is itself an AdNativeBanner; otherwise the stored
        // color is used when showNativeBanner next builds a layout.
        this.titleColor = titleColor;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setTitleColor(titleColor);
            }
        }

    }

    /**
     * @param subtitleColor subtitleColor
     */
    @Override
    public void setSubtitleColor(String subtitleColor) {
        // Same rule as setTitleColor: stored, and applied live only when bannerView is an
        // AdNativeBanner.
        this.subtitleColor = subtitleColor;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
            }
        }
    }

    /**
     * @param titleFontSize titleFontSize
     */
    @Override
    public void setTitleFontSize(float titleFontSize) {
        // Stored for the next native layout; applied live only under the same instanceof check.
        this.titleFontSize = titleFontSize;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
            }
        }
    }

    /**
     * @param subtitleFontSize subtitleFontSize
     */
    @Override
    public void setSubtitleFontSize(float subtitleFontSize) {
        // Stored for the next native layout; applied live only under the same instanceof check.
        this.subtitleFontSize = subtitleFontSize;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
            }
        }
    }

    /**
     * @param visible visible
     */
    @Override
    public void setVisible(boolean visible) {
        // Also sets autoShow, so hiding the banner stops later loads from showing it by themselves
        // until setVisible(true) is called.
        autoShow = visible;
        // Every call with true, repeats included, is reported as an exposure under the ID of the
        // active path.
        if (isReport && visible) {
            if (nativeLoading) {
                ReportUtil.reportExposured(activity, 1, 10, fetchNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 1, 0, fetchPosId(activity));
            }
        }
        if (bannerContainer != null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 以非受检方式抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the caller infer T as an unchecked type, so a checked Throwable
        // passes through with no throws clause; it always throws and never returns, and callers
        // write throw sneakyThrow(t) only to satisfy the compiler.
        throw (T) thrown;
    }

    /**
     * 横幅广告状态监听
     */
    class BannerAdListener implements UnifiedBannerADListener {

        /**
         * 广告曝光
         */
        @Override
        public void onADExposure() {

        }

        /**
         * 广告点击
         */
        @Override
        public void onADClicked() {
            // Banner-path clicks are reported under the type-0 ID.
            if (isReport)
                ReportUtil.reportClick(activity, 1, 0, fetchPosId(activity));
        }

        /**
         * 广告关闭
         */
        @Override
        public void onADClosed() {
            // Closing the ready-made banner only tells the listener; the view stays in the
            // container.
            if (listener != null)
                listener.onClose();
        }

        /**
         * 当广告点击跳出app
         */
        @Override
        public void onADLeftApplication() {
        }

        /**
         * 广告加载成功
         */
        @Override
        public void onADReceive() {
            // The first success ends the fallback window, so failures of later automatic rotations
            // are not passed to the listener.
            nativeFallbackPending = false;
            if (isReport)
                ReportUtil.reportRequestSucc(activity, 1, 0, fetchPosId(activity));
            if (listener != null) {
                // onSuccess is skipped when bannerView is null.
                if (bannerView != null) {
                    listener.onSuccess();
                    if (autoShow) {
                        setVisible(true);
                    }
                }
            }
        }

        /**
         * 广告请求失败
         *
         * @param adError adError
         */
        @Override
        public void onNoAD(AdError adError) {
            // Only the first failure after loadAd reaches the listener; the flag is then cleared
            // so that repeated failures during rotation stay silent.
            if (listener != null && nativeFallbackPending) {
                nativeFallbackPending = false;
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 0, fetchPosId(activity), adError.getErrorMsg());
            }
            // Every failure is logged with its code and message, whether or not the listener was
            // told.
            NSLog.e("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * 广告浮层展开
         */
        @Override
        public void onADOpenOverlay() {

        }

        /**
         * 广告浮层关闭
         */
        @Override
        public void onADCloseOverlay() {

        }
    }

    /**
     * Close button handler for the native layout; it tells the listener and then clears the
     * container through destroyBanner.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup banner;
        private NativeUnifiedADData adData;

        /**
         * Built in showNativeBanner for each new native layout.
         */
        private CloseClickListener(ViewGroup banner, NativeUnifiedADData data) {
            this.banner = banner;
            adData = data;
        }

        /**
         * 点击关闭时通知监听并销毁banner
         */
        @Override
        public void onClick(View v) {
            // The listener is told before destroyBanner runs; if either step throws, destroyBanner
            // is tried once more so the views are still removed.
            try {
                if (listener != null)
                    listener.onClose();
                destroyBanner();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustombanner.closedClick", e);
                try {
                    destroyBanner();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

}
