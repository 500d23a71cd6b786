/*
 * Loads one interstitial ad and shows it, trying three formats in a fixed fallback order. The
 * order is a self-rendered native ad (loadUnifiedAd), then a template ad (loadExpressAd), then the
 * SDK's own interstitial (loadInterstitial). Each loader first calls destroyAd, so only one
 * format's objects are alive at a time, and it starts the actual SDK request 100 ms later through
 * a Handler. SDK callbacks report to ReportUtil when isReport is set, and they repost failures to
 * the main thread to move one step down the chain. Native and template results are placed in the
 * shared container and shown in a Dialog by show(). The interstitial path is shown by the SDK
 * itself. Position IDs are looked up through ADShow and cached in fields after the first non-empty
 * result.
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
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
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
 * Relies on the base class fields activity, autoShow, listener, target, isReport and container,
 * which every load path and callback here reads and replaces.
 */
public class InterstitialAd2 extends AInterstitial {

    /**
     * Non-null only while the interstitial path is active; show() and showAsPopupWindow() check it
     * first to choose SDK display over the dialog.
     */
    private UnifiedInterstitialAD interstitialAD;
    private NativeExpressAD expressAd;
    /**
     * The single view taken from a template load; destroyAd destroys it.
     */
    private NativeExpressADView expressAdView;
    /**
     * Hosts the container for the native and template paths; a new one is created on every
     * showDialog call.
     */
    private Dialog dialog;
    /**
     * The four position ID caches start empty; each getter refetches while its cache is still
     * empty, so a missing ID is looked up again on every call.
     */
    private String posIdLandscape = "";
    private String expressPosId = "";
    private String unifiedPosId = "";
    private String posIdAlt = "";
    private NativeUnifiedAD nativeUnifiedAD;
    /**
     * The bound self-rendered ad; it is cleared by destroyAd and replaced on each native load.
     */
    private NativeUnifiedADData nativeAdData;

    public InterstitialAd2(Activity activity, boolean autoShow, String target, ADListener listener) {
        super();
        // The fields are still unset at this point, so this only clears what the base class may
        // hold; a failure is logged and construction continues.
        try {
            destroyAd();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // When true, every request, success, error, click and exposure below is also sent through
        // ReportUtil.
        this.isReport = ADShow.isRt(activity);
        // Picks the entry point of the fallback chain: a non-empty native ID starts with
        // loadUnifiedAd, otherwise the template or plain interstitial step. The getter also fills
        // the unifiedPosId field that this local shadows.
        String unifiedPosId = getUnifiedPosId(activity);
        if (unifiedPosId == null || unifiedPosId.length() <= 0) {
            loadExpressOrInterstitial();
        }else{
            loadUnifiedAd();
        }
    }


    /**
     * Middle step of the chain, used at start-up when there is no native ID and again after a
     * native failure; an empty template ID skips straight to the plain interstitial.
     */
    private void loadExpressOrInterstitial(){
        String expressPosId = getExpressPosId(activity);
        if (expressPosId == null || expressPosId.length() <= 0) {
            loadInterstitial();
        }else{
            loadExpressAd();
        }
    }

    /**
     * 加载普通插屏
     */
    private void loadInterstitial() {
        // destroyAd leaves container null, so a later show() takes the interstitialAD branch
        // instead of the dialog.
        destroyAd();
        expressAd = null;
        // Throws through SneakyThrows when the activity is not usable, after listener.onError has
        // been called, which aborts this load.
        checkActivity();
        // Chosen by screen orientation, with a fallback between the two interstitial ID types; see
        // choosePosId.
        String posId = choosePosId(activity);
        // Without a listener this check does not return, and the load goes ahead with the empty
        // ID.
        if (TsUtil.isEmpty(posId) && listener != null) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }

        // InterstitialListener receives the result and handles reporting, auto-show and the final
        // success or error callback.
        interstitialAD = new UnifiedInterstitialAD(activity, chooseAppId(activity), posId, new InterstitialListener());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 1, posId);
        }
        // The request runs 100 ms later on the current thread's looper; the null check skips it if
        // destroyAd ran in the meantime, for example from another load or closeAd.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(interstitialAD != null){
                    interstitialAD.loadAD();
                }
            }
        },100);
    }

    /**
     * Attached to the bound native data in addUnifiedAd. Clicks are reported under code 12, and
     * errors move on to the template or interstitial step.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {

        @Override
        public void onADExposed() {

        }

        @Override
        public void onADClicked() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 12, getUnifiedPosId(activity));
            }
        }

        @Override
        public void onADError(AdError error) {
            NSLog.i("ad", "adinterstitial." + "onNoAD" + "无原生自渲染，取原生模板");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1,
                        12,
                        getUnifiedPosId(activity),
                        error.getErrorMsg());
            }
            // Reposted to the main thread because the fallback builds views and Handlers. If the
            // fallback itself throws, for example from checkActivity, the original SDK error code
            // and message go to the listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadExpressOrInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial." + "onNoAD" + "无原生自渲染，取原生模板发生错误", e);
                        if(listener != null){
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });

        }

        @Override
        public void onADStatusChanged() {

        }
    };

    /**
     * 加载模板插屏
     */
    private void loadExpressAd() {
        destroyAd();
        interstitialAD = null;
        checkActivity();
        // destroyAd has just set container to null, so a new FrameLayout is always created here;
        // showDialog later uses it as the dialog content.
        if (container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);

        }
        String posId = getExpressPosId(activity);
        // The ad width comes from buildExpressSize and the height is WRAP_CONTENT; the app ID is
        // looked up with code 11 for the current target.
        expressAd = new NativeExpressAD(activity, buildExpressSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError e) {
                NSLog.i("ad", "没有原生模板，取原生interstitial");
                if (isReport) {

                    ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), e.getErrorMsg());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadInterstitial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // A null or empty result is treated like no ad and also falls back to the plain
                // interstitial.
                if (list == null || list.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadInterstitial();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    if (isReport) {
                        ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
                    }
                    // Only the first view is used, matching the loadAD(1) request for a single ad.
                    expressAdView = list.get(0);
                    // Rendering is asynchronous; a render failure arrives in onRenderFail, which
                    // falls back to the plain interstitial even though the view is already in the
                    // container.
                    expressAdView.render();
                    if (container != null) {
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        container.addView(expressAdView);
                        // show() reaches showDialog here because interstitialAD was cleared when
                        // this loader started.
                        if (autoShow) {
                            show();
                        }
                    }
                    // Success is reported even when container is null and nothing could be added.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadInterstitial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {


            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {

                if (isReport) {
                    ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                // The listener is told first; destroyAd then dismisses the dialog and clears the
                // container and ad objects.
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
        });
        // Video in the template ad autoplays only on Wi-Fi and with sound.
        expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false)
                .build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 11, posId);
        }
        // Same deferred start as the other loaders; a destroyAd within the 100 ms sets expressAd
        // to null and cancels the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(expressAd != null){
                    expressAd.loadAD(1);
                }
            }
        },100);
    }

    private void loadUnifiedAd() {
        // Clears any earlier ad, including interstitialAD, before building the native request.
        destroyAd();
        checkActivity();
        // Always true after destroyAd, so the container is new for each native load.
        if (container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);

        }
        String posId = getUnifiedPosId(activity);
        String nativeAppId = ADShow.getInstance().getAppId(activity, 12, target, 1);

        nativeUnifiedAD = new NativeUnifiedAD(activity,
                nativeAppId, posId, new NativeUnifiedListener());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 12, getUnifiedPosId(activity));
        }
        // Requests one ad; the result arrives in NativeUnifiedListener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nativeUnifiedAD != null){
                    nativeUnifiedAD.loadData(1);
                }
            }
        },100);
    }

    class NativeUnifiedListener implements NativeADUnifiedListener {

        @Override
        public void onADLoaded(List<NativeUnifiedADData> list) {
            // Views are built in addUnifiedAd, so the list is handed over on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addUnifiedAd(list);
                }
            });

        }

        @Override
        public void onNoAD(AdError error) {
            NSLog.i("ad", "adinterstitial." + "onNoAD" + "无原生自渲染，取原生模板");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1,
                        12,
                        getUnifiedPosId(activity),
                        error.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadExpressOrInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial." + "onNoAD" + "无原生自渲染，取原生模板发生错误", e);
                        if(listener != null){
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });

        }
    }

    /**
     * Width is the screen width in dp, rounded, minus 30. For example, portrait at 1080 px and
     * density 3.0 gives 360 + 0.5 → 360, so ADSize(330, WRAP_CONTENT). Landscape uses heightPixels
     * instead. An undefined orientation or a null activity keeps 340, giving 310.
     */
    private ADSize buildExpressSize() {
        int w, h;
        h = ViewGroup.LayoutParams.WRAP_CONTENT;
        w = 340;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                w = (int) ((dm.heightPixels / dm.density) + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                w = (int) ((dm.widthPixels / dm.density) + 0.5f);
            }
        }

        return new ADSize(w - 30, h);
    }

    /**
     * Synchronized, and called on the main thread from NativeUnifiedListener. The whole body sits
     * inside one catch that only logs, so a null or empty list fails at get(0) with no listener
     * callback.
     */
    private synchronized void addUnifiedAd(List<NativeUnifiedADData> list) {
        try {
            checkActivity();
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 12, getUnifiedPosId(activity));
            }

            nativeAdData = null;
            nativeAdData = list.get(0);
            // Without a container, the error is sent only while nativeUnifiedAD is still set, that
            // is, when no destroyAd has run since the load started.
            if (container == null) {
                if (listener != null && nativeUnifiedAD != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroyAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (nativeAdData != null) {
                ViewGroup con = null;
                // pattern types: 3 = three images, 1/2 = large image, 4 = icon with text
                if (nativeAdData.getAdPatternType() == 3) {
                    // Each layout variant is filled with title, description, images and logo, and
                    // has its button view hidden; the whole card is made clickable further down.
                    AdNative3Image image3 = new AdNative3Image(activity);
                    image3.setText(nativeAdData.getDesc());
                    image3.setTitle(nativeAdData.getTitle());
                    image3.setImages(nativeAdData.getImgList());
                    image3.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    image3.buttonView.setVisibility(View.GONE);
                    con = image3;
                } else if (nativeAdData.getAdPatternType() == 1
                        || nativeAdData.getAdPatternType() == 2) {
                    AdNative2Image2Text widthImage2 = new AdNative2Image2Text(activity);
                    widthImage2.setTitle(nativeAdData.getTitle());
                    widthImage2.setText(nativeAdData.getDesc());
                    widthImage2.setBigImage(nativeAdData.getImgUrl());//大图
                    widthImage2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    widthImage2.mediaView.setVisibility(View.GONE);
                    widthImage2.imageView.setVisibility(View.VISIBLE);
                    widthImage2.buttonView.setVisibility(View.GONE);
                    con = widthImage2;
                } else if (nativeAdData.getAdPatternType() == 4) {
                    AdNative1Image2Text icon = new AdNative1Image2Text(activity);
                    icon.setBigImage(nativeAdData.getIconUrl());
                    icon.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    icon.setTitle(nativeAdData.getTitle());
                    icon.setText(nativeAdData.getDesc());
                    icon.buttonView.setVisibility(View.GONE);
                    con = icon;
                }

                // con stays null only for a pattern type other than 1 to 4, which takes the
                // unsupported branch below.
                if (con != null) {
                    if (container != null) {
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        // The SDK's NativeAdContainer wraps the card so bindAdToView can track it.
                        // Its size comes from buildLayoutParams, the same width as the template
                        // ad, converted to pixels.
                        NativeAdContainer adContainer = new NativeAdContainer(activity);
                        ViewGroup.LayoutParams contp = buildLayoutParams();
                        container.addView(adContainer, contp);
                        con.setBackgroundResource(android.R.color.white);
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(con);


                        // The card fills the wrapper; the close button is added after it so that
                        // it is drawn on top in the top-right corner.
                        adContainer.addView(con, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        TextView closeView = addCloseButton(adContainer);
                        closeView.setOnClickListener(new CloseClickListener(nativeAdData));
                        // Registers the whole card as the clickable area; the null argument passes
                        // no custom layout parameters.
                        nativeAdData.bindAdToView(activity,
                                adContainer,
                                null,
                                clickableViews);
                        // Set after binding, so clicks and errors on this ad go to
                        // nativeEventListener.
                        nativeAdData.setNativeAdEventListener(nativeEventListener);
                        if (autoShow) {
                            show();
                        }

                    }
                } else {

                    // Unsupported pattern types send an error, tear everything down and skip the
                    // success callback.
                    NSLog.i("ad", "不支持的原生广告模板类型：" + nativeAdData.getAdPatternType());
                    if (listener != null) {
                        listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                    }
                    destroyAd();
                    return;
                }

            }
            // Success follows any auto-show, and is skipped if destroyAd cleared nativeUnifiedAD
            // during this method.
            if (listener != null && nativeUnifiedAD != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp white "╳" on a translucent dark oval and pins it to the top-right corner of
     * con with 2 dp margins. setBackground needs API 16 (JELLY_BEAN), so older versions use
     * setBackgroundDrawable.
     */
    private TextView addCloseButton(ViewGroup con) {
        TextView closeView = new TextView(activity);
        closeView.setTextColor(0xFFFFFFFF);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeUtil.dip2px(activity, 15));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            closeView.setBackground(gd);
        }else{
            closeView.setBackgroundDrawable(gd);
        }

        int dp30 = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams ckp = new FrameLayout.LayoutParams(dp30, dp30);
        ckp.gravity = Gravity.TOP | Gravity.RIGHT;
        ckp.topMargin = DeUtil.dip2px(activity, 2);
        ckp.rightMargin = DeUtil.dip2px(activity, 2);
        con.addView(closeView, ckp);
        return closeView;
    }

    /**
     * Forwards a view click to the given data reference; a null reference makes the click do
     * nothing.
     */
    class DataRefClickListener implements View.OnClickListener {
        private NativeADDataRef dataRef;

        private DataRefClickListener(NativeADDataRef dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public void onClick(View v) {
            if (dataRef != null) {
                dataRef.onClicked(v);
            }
        }
    }

    /**
     * Handles the close button on the native card.
     */
    class CloseClickListener implements View.OnClickListener {
        private boolean clicked;
        private NativeUnifiedADData adData;

        private CloseClickListener(NativeUnifiedADData adData) {
            this.adData = adData;
        }

        /**
         * Notifies the listener before teardown; if destroyAd throws, the failure is logged and
         * destroyAd is tried once more, with a second failure only printed.
         */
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
     * Converts the dp width from buildExpressSize into a pixel width with DeUtil.dip2px, for
     * example 330 dp on a density-3.0 screen. Widths equal to MATCH_PARENT or WRAP_CONTENT are
     * passed through, a non-positive width keeps MATCH_PARENT, and the height is always
     * WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ADSize size = buildExpressSize();
        int width = size.getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeUtil.dip2px(activity, width);
        }


        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    @Override
    public void loadAd() {
        try {
            destroyAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivity();
            String unifiedPosId = getUnifiedPosId(activity);
            if (unifiedPosId == null || unifiedPosId.length() <= 0) {
                loadExpressOrInterstitial();
            }else{
                loadUnifiedAd();
            }
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void closeAd() {
        try {
            destroyAd();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }

    }

    @Override
    public void show() {
        if (interstitialAD != null) {
            if(activity == null || activity.isFinishing()){
                interstitialAD.show();
            }else{
                interstitialAD.show(activity);
            }
            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, choosePosId(activity));
            }
        }else if(container != null){
            showDialog();
        }


    }

    @Override
    public void showAsPopupWindow() {
        if (interstitialAD != null) {
            if(activity == null || activity.isFinishing()){
                interstitialAD.showAsPopupWindow();
            }else{
                interstitialAD.showAsPopupWindow(activity);
            }
            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, choosePosId(activity));
            }
        }else if(container != null){
            showDialog();
        }
    }


    /**
     * Any showing dialog is dismissed and a new one is built. It cannot be cancelled by back or
     * outside touch, so only the close button or the SDK's close callback ends it.
     */
    private void showDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // A view can have only one parent, so the container is detached from an earlier dialog
        // before setContentView.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // Dims the activity behind to 50% and makes the window background transparent, so only the
        // ad card is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API >= 14(4.0)
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            // API < 14(4.0)
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;

            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 有黑色背景
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport) {
            // Whether nativeUnifiedAD is still set decides which ID and code the exposure is
            // reported under: 12 for the native path, 11 otherwise.
            if (nativeUnifiedAD != null) {
                ReportUtil.reportExposured(activity, 2, 12, getUnifiedPosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
            }
        }
    }

    /**
     * 销毁
     */
    private void destroyAd() {
        // Steps run in order: SDK interstitial, template view, native data, container, dialog,
        // then the loaders. Nulling expressAd and nativeUnifiedAD makes any pending 100 ms load
        // runnable skip its request.
        if (interstitialAD != null) {
            interstitialAD.destroy();
            interstitialAD = null;
        }
        if (expressAdView != null){
            expressAdView.destroy();
        }
        nativeAdData = null;
        if(container != null){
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
     * SneakyThrows lets the checked Exception propagate without a throws clause. Callers inside
     * try blocks log it, while the callback paths only print it; the listener has already received
     * onError.
     */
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

    /**
     * Receives the result of the plain interstitial, the last step of the chain.
     */
    class InterstitialListener implements UnifiedInterstitialADListener {
        @Override
        public void onADReceive() {
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 1, choosePosId(activity));
            }
            // Auto-show here uses the popup display, not show(), with the same activity check.
            if (autoShow && interstitialAD != null) {
                if(activity == null || activity.isFinishing()){
                    interstitialAD.showAsPopupWindow();
                }else{
                    interstitialAD.showAsPopupWindow(activity);
                }
            }
            if (listener != null && interstitialAD != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onNoAD(AdError e) {
            if (listener != null) {
                listener.onError(new ADError(e.getErrorCode(), e.getErrorMsg()));
            }
            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(e.getErrorCode() + "," + e.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1,
                        1,
                        choosePosId(activity),
                        e.getErrorMsg());
            }
        }

        @Override
        public void onADOpened() {

        }

        @Override
        public void onADExposure() {

        }

        @Override
        public void onADClicked() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 1, choosePosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {

        }

        @Override
        public void onADClosed() {
            if (listener != null) {
                listener.onClose();
            }
            try {
                destroyAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In portrait, the code 7 ID (posIdAlt) is preferred, with code 1 as the fallback; in
     * landscape the order is reversed. For example, a portrait lookup where code 7 is empty and
     * code 1 is "A" returns "A", and because posIdAlt stays empty, both lookups repeat on the next
     * call. When both are empty, the empty result is returned.
     */
    private String choosePosId(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(posIdAlt)) {
                posIdAlt = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if(TextUtils.isEmpty(posIdAlt)){
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    posIdLandscape = ADShow.getInstance().getPOSID(context, 1, target, 1);
                    if(!TextUtils.isEmpty(posIdLandscape)){
                        return posIdLandscape;
                    }else{
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    }
                }
            }
            return posIdAlt;
        } else {
            if (TextUtils.isEmpty(posIdLandscape)) {
                posIdLandscape = ADShow.getInstance().getPOSID(context, 1, target, 1);
                if(TextUtils.isEmpty(posIdLandscape)){
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    posIdAlt = ADShow.getInstance().getPOSID(context, 7, target, 1);
                    if(!TextUtils.isEmpty(posIdAlt)){
                        return posIdAlt;
                    }else{
                        NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    }
                }
            }
            return posIdLandscape;
        }
    }

    /**
     * Uses the same orientation preference as choosePosId, but fetches the app ID anew on every
     * call without caching.
     */
    private String chooseAppId(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            String appId = ADShow.getInstance().getAppId(context, 7, target, 1);
            if(TextUtils.isEmpty(appId)){
                return ADShow.getInstance().getAppId(context, 1, target, 1);
            }else{
                return appId;
            }

        } else {
            return ADShow.getInstance().getAppId(context, 1, target, 1);
        }
    }

    /**
     * The template ID (code 11) is cached once non-empty; an empty result is only logged and left
     * for loadExpressOrInterstitial to act on.
     */
    private String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
            if(TextUtils.isEmpty(expressPosId)){
                NSLog.i("ad","插屏ID空 1->11-> null");
            }
        }
        return expressPosId;
    }

    /**
     * The native ID (code 12) is cached the same way; an empty value routes the constructor and
     * loadAd away from the native path.
     */
    private String getUnifiedPosId(Context context) {
        if (TextUtils.isEmpty(unifiedPosId)) {
            unifiedPosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
            if(TextUtils.isEmpty(unifiedPosId)){
                NSLog.i("ad","插屏ID空 1->12-> null");
            }
        }
        return unifiedPosId;
    }
}
