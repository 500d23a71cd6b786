/*
 * Loads one interstitial-style ad for a page and shows it, trying three kinds in turn: a
 * self-rendered native ad built from local views, then a template-rendered native ad, then a plain
 * interstitial. Each loader first calls release(), which tears down the ad objects, container and
 * dialog left by the previous attempt, so a new attempt starts from cleared fields. Failure
 * callbacks post the next loader to the main looper. Native and template ads sit in a FrameLayout
 * container that show() puts in a dimmed, non-cancelable Dialog, while the plain interstitial uses
 * the SDK's own display. Position ids are looked up per type code and cached in the string fields,
 * and when isReport is set each request, success, error, click and exposure goes through
 * ReportUtil.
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
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

import lombok.SneakyThrows;

/**
 * Subclass of AInterstitial. It assigns the inherited activity, autoShow, listener, target,
 * container and isReport fields and uses them across every load path and callback.
 */
public class InterstitialAdLoader extends AInterstitial {
    /**
     * Set only by loadInterstitial. A non-null value makes show() and showAsPopupWindow() take the
     * SDK display path instead of the dialog.
     */
    private InterstitialAD interstitialAD;
    /**
     * First view from a template-ad load, rendered and added to the container. release() destroys
     * it.
     */
    private NativeExpressADView nativeExpressView;
    private NativeExpressAD nativeExpressAd;
    private NativeADDataRef nativeAdData;
    private NativeAD nativeAd;
    /**
     * Built fresh by each showInDialog call. release() dismisses it and sets it to null.
     */
    private Dialog dialog;

    /**
     * These caches start empty. An empty value means not yet resolved, so the getters query ADShow
     * again on every call until they get a non-empty id.
     */
    private String interstitialPosId = "";
    private String expressPosId = "";
    private String nativeAdPosId = "";
    private String portraitPosId = ""; // 竖版插屏ID


    /**
     * The constructor starts loading at once. With autoShow true the ad shows itself when it
     * arrives; otherwise the caller must call show() after listener.onSuccess.
     */
    public InterstitialAdLoader(Activity activity, boolean autoShow, String pageName, ADListener listener) {

        /* 新的插屏需要释放老的 */
        try {
            // This runs before the inherited fields are assigned. release() does not read
            // activity, so it only clears state the superclass may hold.
            release();
        } catch (Exception exception) {
            NSLog.e("ad", "initInterstitial.destory", exception);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = pageName;
        // isReport is decided once per loader instance. Every ReportUtil call below is gated on
        // it.
        isReport = ADShow.isRt(activity);
        try {
            // Any exception from the load chain, including the one checkActivity throws for a dead
            // activity, is logged here and not rethrown to the caller.
            loadNativeOrFallback();
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.init", e);
        }
    }

    /* 有自渲染广告时取自渲染，否则取原生模板或普通插屏 */
    private void loadNativeOrFallback() {
        // getNativeAdPosId caches the id, so the later call in loadNativeAd reuses the same value.
        String adPosId = getNativeAdPosId(activity);
        if (adPosId != null && adPosId.length() > 0) {
            loadNativeAd();
        } else { // 无自渲染ID
            loadNativeExpressOrInterstitial();
        }
    }

    /** ***********************************  private method start **************************************/
    /* 获取原生模板插屏或者插屏异常后，再加载普通插屏 */
    private void loadNativeExpressOrInterstitial() {
        // Reached either as the first choice when no native id exists, or after a native-ad
        // failure.
        String adPosId = getExpressPosId(activity);
        if (adPosId != null && adPosId.length() > 0) {
            loadExpressAd();
        } else {
            loadInterstitial();
        }
    }

    /* 加载普通的插屏 */
    private void loadInterstitial() {
        // release() clears container and every ad field. A plain interstitial therefore never
        // leaves a stale native view for show() to put in a dialog.
        release();
        nativeExpressAd = null;
        checkActivity();
        String adPosId = getInterstitialPosId(activity);
        // With an empty id and a null listener the method does not return here. It goes on to
        // build an InterstitialAD with the empty id.
        if (TsUtil.isEmpty(adPosId) && listener!=null) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        // The app id follows the same portrait-first lookup as the position id; see
        // getInterstitialAppId.
        interstitialAD = new InterstitialAD(activity,  getInterstitialAppId(activity), adPosId);
        interstitialAD.setADListener(new InterstitialCallback());
        // The request is reported before loadAD actually runs, because loadAD is deferred below.
        if (isReport) ReportUtil.reportRequest(activity, 1, 1, adPosId);
        // new Handler() binds to the calling thread's looper, and the load runs 100 ms later. The
        // null check covers a release() call made during that delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialAD != null) {
                    interstitialAD.loadAD();
                }
            }
        }, 100);
    }

    /* 加载原生模板广告 */
    private void loadExpressAd() {
        // release() sets container to null, so the check below always builds a new FrameLayout for
        // this attempt.
        release();
        interstitialAD = null;
        checkActivity();
        if (container == null) {
            // These layout params are built but not passed to the container.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String posID = getExpressPosId(activity);
        // The ad size comes from buildAdSize. The app id is looked up with the same type code 11
        // that getExpressPosId uses.
        nativeExpressAd = new NativeExpressAD(activity, buildAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posID, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                NSLog.i("ad", "没有原生模板，取原生interstitial");
                if (isReport) ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), adError.getErrorMsg());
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
            public void onADLoaded(final List<NativeExpressADView> list) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null result counts as no fill and falls back to the plain
                        // interstitial. Only the first view of a non-empty list is used.
                        if (null == list || list.size() == 0) {
                            new Handler().post(new Runnable() {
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
                            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
                            nativeExpressView = list.get(0);
                            // render() is called before the view is attached. A render failure
                            // arrives later through onRenderFail, which starts the interstitial
                            // fallback even after onSuccess has fired.
                            nativeExpressView.render();
                            if (container!=null) {
                                int childCount = container.getChildCount();
                                if (childCount>0) container.removeAllViews();
                                container.addView(nativeExpressView);
                                // Here show() finds interstitialAD null, because loadExpressAd
                                // cleared it, so it goes to showInDialog.
                                if (autoShow) {
                                    show();
                                }
                            }
                            if (listener!=null) listener.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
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
            public void onADExposure(NativeExpressADView adView) {
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                if (isReport) ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
            }

            @Override
            public void onADClosed(final NativeExpressADView adView) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && activity != null) listener.onClose();
                        try {
                            release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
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
        // 设置视频播放策略
        nativeExpressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false)   // 设置视频初始是否静音
                .build());
        // 设置下载类广告点击时，弹出二次确认框的政策
        nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (isReport)  ReportUtil.reportRequest(activity, 1, 11, posID);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeExpressAd != null) {
                    nativeExpressAd.loadAD(1);
                }
            }
        }, 100);
    }

    /* 加载自渲染广告 */
    private void loadNativeAd() {
        // Unlike the template path, this does not set interstitialAD to null afterward, but
        // release() has already cleared it.
        release();
        checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String posID = getNativeAdPosId(activity);
        // Type code 12 ties this request to the id from getNativeAdPosId. The result comes back
        // through NativeAdCallback.
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posID, new NativeAdCallback());
        if (isReport) ReportUtil.reportRequest(activity, 1, 12, getNativeAdPosId(activity));
        // The load is deferred 100 ms like the other loaders. The null check skips it if release()
        // ran in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    nativeAd.loadAD(1);
                }
            }
        }, 100);
    }

    /**
     * 根据屏幕方向取屏幕宽度（dp）减去30作为广告宽度，高度自适应
     */
    private ADSize buildAdSize() {
        // Used when activity is null or the orientation is neither landscape nor portrait, giving
        // a 310 dp width.
        int adWidth = 340;
        int adHeight = -2;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;
            float density = dm.density;
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
                // Adding 0.5 before the int cast rounds to the nearest dp instead of truncating.
                adWidth = (int) (screenHeight / density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                adWidth = (int) (screenWidth / density + 0.5f);
            }
        }
        return new ADSize(adWidth - 30, adHeight);
    }

    /** ##########################################  自渲染广告回调  ############################## */
    class NativeAdCallback implements NativeAD.NativeAdListener {


        @Override
        public void onADLoaded(final List<NativeADDataRef> list) {
            // This may run off the main thread. renderNativeAd is synchronized, but it does not
            // post to the main looper before touching views.
            renderNativeAd(list);
        }

        @Override
        public void onNoAD(final AdError adError) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) ReportUtil.reportRequestError(activity, 1, 12, getNativeAdPosId(activity), adError.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNativeExpressOrInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener!=null) listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                }
            });

        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            // Logs the status text for every ad except app ads whose status is 4, which are
            // skipped.
            if (!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
            }
        }

        @Override
        public void onADError(NativeADDataRef nativeADDataRef, final AdError adError) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) ReportUtil.reportRequestError(activity, 1, 12, getNativeAdPosId(activity), adError.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNativeExpressOrInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener!=null) listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                }
            });
        }
    }

    /** #############################  普通插屏广告回调 ************** */
    class InterstitialCallback extends AbstractInterstitialADListener {

        @Override public void onADExposure() {
            super.onADExposure();
        }

        @Override public void onADClosed() {
            // Closing notifies the listener first and then releases, so the interstitial is
            // destroyed and its field cleared after each close.
            super.onADClosed();
            if (listener != null) listener.onClose();
            try {
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override public void onADClicked() {
            super.onADClicked();
            if (isReport) ReportUtil.reportClick(activity, 1, 1, getInterstitialPosId(activity));
        }

        @Override public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override public void onADOpened() {
            super.onADOpened();
        }

        @Override public void onNoAD(AdError e) {
            // The SDK error code and message are passed to the listener unchanged as an ADError.
            if (listener != null) listener.onError(new ADError(e.getErrorCode(), e.getErrorMsg()));
            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(e.getErrorCode() + "," + e.getErrorMsg()));
            if (isReport) ReportUtil.reportRequestError(activity, 1, 1, getInterstitialPosId(activity), e.getErrorMsg());

        }

        @Override public void onADReceive() {
            // With autoShow on, the ad shows as a popup, tied to the activity when it is still
            // alive and otherwise without one. Exposure is reported only by show() and
            // showAsPopupWindow(), not here.
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 1, getInterstitialPosId(activity));
            if (autoShow) {
                if (interstitialAD != null) {
                    if (activity != null && !activity.isFinishing()) interstitialAD.showAsPopupWindow(activity);
                    else interstitialAD.showAsPopupWindow();
                }
            }
            // onSuccess is skipped if release() cleared interstitialAD before the receive callback
            // arrived.
            if (listener != null && interstitialAD != null) listener.onSuccess();
        }
    }


    /** ################################# 渲染原生广告  ############################# */
    private synchronized void renderNativeAd(final List<NativeADDataRef> list) {
        try {
            checkActivity();
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 12, getNativeAdPosId(activity));
            nativeAdData = null;
            nativeAdData = list.get(0);
            if (container != null) {
                if (nativeAdData != null) {
                    final NativeADDataRef adItem = nativeAdData;
                    ViewGroup viewGroup = null;
                    // Pattern 3 uses the three-image layout. Patterns 1 and 2 use one big image
                    // with title and text, and pattern 4 uses the icon as the image. Any other
                    // value leads to the error branch below.
                    if (adItem.getAdPatternType() == 3) {
                        AdNative3Image ad3image = new AdNative3Image(activity);
                        ad3image.setText(adItem.getDesc());
                        ad3image.setTitle(adItem.getTitle());
                        ad3image.setImages(adItem.getImgList());
                        ad3image.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        ad3image.buttonView.setVisibility(View.GONE);
                        viewGroup = ad3image;
                    } else if ((adItem.getAdPatternType() == 1 || adItem.getAdPatternType() == 2)) {
                        AdNative2Image2Text ad2Image = new AdNative2Image2Text(activity);
                        ad2Image.setTitle(adItem.getTitle());
                        ad2Image.setText(adItem.getDesc());
                        ad2Image.setBigImage(adItem.getImgUrl());
                        ad2Image.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        // The media view is hidden and the static image view shown, so video ads
                        // of these patterns appear as their image only.
                        ad2Image.mediaView.setVisibility(View.GONE);
                        ad2Image.imageView.setVisibility(View.VISIBLE);
                        ad2Image.buttonView.setVisibility(View.GONE);
                        viewGroup = ad2Image;
                    } else if (adItem.getAdPatternType() == 4) {
                        AdNative1Image2Text ad1Image = new AdNative1Image2Text(activity);
                        ad1Image.setBigImage(adItem.getIconUrl());
                        ad1Image.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        ad1Image.setTitle(adItem.getTitle());
                        ad1Image.setText(adItem.getDesc());
                        ad1Image.buttonView.setVisibility(View.GONE);
                        viewGroup = ad1Image;
                    }
                    if (viewGroup != null) {
                        int childCount = container.getChildCount();
                        if (childCount>0) container.removeAllViews();
                        // The close button is added inside the ad view itself. Its listener
                        // notifies onClose and releases everything.
                        TextView textView = createCloseButton(viewGroup);
                        textView.setOnClickListener(new CloseClickListener(viewGroup, adItem));
                        ViewGroup.LayoutParams layoutParams = buildLayoutParams();
                        container.addView(viewGroup, layoutParams);
                        viewGroup.setBackgroundResource(android.R.color.white);
                        // Exposure is reported to the SDK once the view is in the container,
                        // before it is visible in a dialog.
                        adItem.onExposured(viewGroup);
                        viewGroup.setOnClickListener(new NativeAdClickListener(adItem));
                        if (autoShow) {
                            show();
                        }
                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + adItem.getAdPatternType());
                        if (listener != null) {
                            listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                        }
                        // The unsupported pattern is reported to the listener and everything is
                        // torn down. It does not fall back to the template or interstitial path.
                        release();
                        return;
                    }
                }
                // The nativeAd check suppresses onSuccess when a release() during rendering
                // already cleared the request.
                if (listener!=null && nativeAd!=null) listener.onSuccess();
            } else {
                if (listener!=null && nativeAd!=null) listener.onError(new ADError(-1, "广告容器为null"));
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp round, semi-transparent dark button with a white cross, pinned 2 dp from the
     * top-right corner of the given view.
     */
    private TextView createCloseButton(ViewGroup viewGroup) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText("╳");
        textView.setGravity(Gravity.CENTER);
        GradientDrawable shapeBg = new GradientDrawable();
        shapeBg.setShape(GradientDrawable.OVAL);
        shapeBg.setColor(Color.parseColor("#4D000000"));
        // The corner radius does not affect an OVAL shape; the oval comes from the square 30 dp
        // bounds set below.
        shapeBg.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackground(shapeBg);
        } else {
            textView.setBackgroundDrawable(shapeBg);
        }
        int width = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.topMargin = DeUtil.dip2px(activity, 2);
        layoutParams.rightMargin = DeUtil.dip2px(activity, 2);
        viewGroup.addView(textView, layoutParams);
        return textView;
    }

    /**
     * Example: for a 330 dp ad width, which is positive, the width becomes DeUtil.dip2px(activity,
     * 330) pixels. A -1 or -2 width maps to MATCH_PARENT or WRAP_CONTENT, and 0 or any other
     * negative value falls back to MATCH_PARENT.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        // 宽度：-1、-2 原样使用，大于0时按dp换算为像素，其余情况填充父容器；高度自适应
        final int width = buildAdSize().getWidth();
        return new ViewGroup.LayoutParams(width == -1 ? ViewGroup.LayoutParams.MATCH_PARENT
                : width == -2 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : width > 0 ? DeUtil.dip2px(activity, width) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /** ############################## 点击回调 ######################  */
    class NativeAdClickListener implements View.OnClickListener {

        private NativeADDataRef dataRef;

        private NativeAdClickListener(NativeADDataRef adItem) {
            dataRef = adItem;
        }

        @Override public void onClick(View v) {
            if (dataRef != null) dataRef.onClicked(v);
            if (isReport) ReportUtil.reportClick(activity, 1, 12, getNativeAdPosId(activity));
        }
    }

    class CloseClickListener implements View.OnClickListener {
        private NativeADDataRef adData;
        private boolean clicked;
        private ViewGroup adContainer;

        /**
         * Keeps the ad view and data, but onClick only notifies the listener and releases.
         */
        private CloseClickListener(ViewGroup adContainer, NativeADDataRef adData) {
            this.adContainer = adContainer;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onClose();
            try {
                release();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                // If the first release() throws partway through, it is run once more so the fields
                // it had not yet reached still get cleared.
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /* 父类方法 ----------------------------- */
    @Override
    public void loadAd() {
        /* 先释放之前的广告 */
        try {
            // A failing release() only prints its stack trace, so the new load still goes ahead.
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If the activity is not running, checkActivity has already sent onError to the
            // listener, and its exception skips the load and is logged below.
            checkActivity();
            // 先取原生自渲染插屏
            loadNativeOrFallback();
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void closeAd() {
        try {
            // Closing by hand also dismisses any dialog and destroys the interstitial, without
            // calling listener.onClose.
            release();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    @Override
    public void show() {
        // 分开处理，因为不同的广告对象用不同的方法显示
        // 普通插屏
        if (interstitialAD!=null) {
            // The no-argument show() is used when there is no live activity to anchor to.
            if (activity != null && !activity.isFinishing()) interstitialAD.show(activity);
            else interstitialAD.show();
            // The first argument 2 marks an exposure report, where request reports above pass 1.
            if (isReport) ReportUtil.reportExposured(activity, 2, 1, getInterstitialPosId(activity));
        } else if (container != null){ // 原生广告
            showInDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        // Same split as show(). The only difference is that the interstitial shows as a popup
        // window rather than full screen.
        if (interstitialAD!=null) { // 普通插屏
            if (activity!=null && !activity.isFinishing()) interstitialAD.showAsPopupWindow(activity);
            else interstitialAD.showAsPopupWindow();
            if (isReport) ReportUtil.reportExposured(activity, 2, 1, getInterstitialPosId(activity));
        } else if (container != null){ // 原生广告
            showInDialog();
        }
    }

    /**
     * Shows the container in a new untitled Dialog that a back press or outside touch cannot
     * dismiss. Only the ad's close button, the SDK close callback or closeAd() will end it.
     */
    private void showInDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dialog needs a live activity context, which the load path checked earlier through
        // checkActivity.
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before setContentView. This order must stay aligned with the
        // requestWindowFeature call above, which has to come before content is set.
        dialog.show();
        // A view can have only one parent. A container still attached to an earlier dialog is
        // detached first, otherwise setContentView would throw.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // From API 14 setDimAmount is enough. Older APIs set dimAmount through the window
        // attributes and add FLAG_DIM_BEHIND explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the ad view's own white background visible
        // over the dim.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport) {
            // The exposure is reported under type 12 when a self-rendered request is live, and
            // under 11 otherwise.
            if (nativeAd!=null) ReportUtil.reportExposured(activity, 2, 12, getNativeAdPosId(activity));
            else  ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
        }
    }

    /**
     * Called at the start of every loader, on every close path and on errors. It leaves no live ad
     * request field set and no visible dialog, and it sets the container to null so the next
     * loader rebuilds it.
     */
    private void release() {
        // 普通插屏
        if (interstitialAD != null) {
            // The popup window is closed before destroy so no SDK-owned window stays on screen.
            interstitialAD.closePopupWindow();
            interstitialAD.destroy();
            interstitialAD = null;
        }
        // 原生模板
        if (nativeExpressView != null) {
            nativeExpressView.destroy();
        }
        // 原生广告
        nativeAdData = null;
        // 容器置null
        if (container!=null) {
            // The views are removed before the reference is dropped, so a dialog still holding the
            // container no longer shows the ad.
            container.removeAllViews();
            container = null;
        }
        if (dialog!=null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
        nativeExpressAd = null;
        nativeAd = null;
    }

    @SneakyThrows
    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            String msg = "Activity is not running";
            // The listener hears the error before the exception is thrown, so callers that catch
            // it do not need to report it again.
            if (listener !=null) listener.onError(new ADError(-1, msg));
            Exception exception = new Exception(msg);
            NSLog.e("ad", "adinterstitial.precondition", exception);
            throw exception;
        }
    }
    /* 父类方法 ---------------------------------- */

    /* ###################################### 广告id 逻辑 ######################################### */
    /* 获取插屏广告id */
    private String getInterstitialPosId(Context context) {
        // Portrait prefers type code 7 and landscape prefers type code 1, each falling back to the
        // other.
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            // Example: in portrait with nothing cached, an empty result for code 7 and "X" for
            // code 1, the method stores "X" in interstitialPosId and returns it. portraitPosId
            // stays empty, so the next portrait call queries code 7 again before reaching the
            // fallback.
            if (TextUtils.isEmpty(portraitPosId)) {
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (TextUtils.isEmpty(portraitPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    interstitialPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                    if (TextUtils.isEmpty(interstitialPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    } else {
                        return interstitialPosId;
                    }
                }
            }
            // Reached with the cached portrait id, or with an empty string when both lookups
            // failed.
            return portraitPosId;
        }
        // 横屏
        if (TextUtils.isEmpty(interstitialPosId)) {
            interstitialPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
            if (TextUtils.isEmpty(interstitialPosId)) {
                NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (TextUtils.isEmpty(portraitPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                } else {
                    return portraitPosId;
                }
            }
        }
        return interstitialPosId;
    }

    /**
     * The app id is not cached, so each call queries ADShow. Portrait tries code 7 then code 1,
     * and landscape uses code 1 only.
     */
    private String getInterstitialAppId(Context context) {
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            String appId = ADShow.getInstance().getAppId(context, 7, target, 1);
            if (TextUtils.isEmpty(appId)) {
                return ADShow.getInstance().getAppId(context, 1, target, 1);
            }
            return appId;
        }
        // 横屏
        return ADShow.getInstance().getAppId(context, 1, target, 1);
    }

    /* 获取原生模板渲染广告id */
    private String getExpressPosId(Context context) {
        // Logs at info level rather than error, because an empty template id only means that step
        // of the chain is skipped.
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
            if (TextUtils.isEmpty(expressPosId)) {
                NSLog.i("ad", "插屏ID空 1->11-> null");
            }
        }
        return expressPosId;
    }

    /* 获取原生自渲染广告id */
    private String getNativeAdPosId(Context context) {
        // An empty result here makes loadNativeOrFallback skip the self-rendered ad and go
        // straight to the template or interstitial path.
        if (TextUtils.isEmpty(nativeAdPosId)) {
            nativeAdPosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
            if (TextUtils.isEmpty(nativeAdPosId)) {
                NSLog.i("ad", "插屏ID空 1->12-> null");
            }
        }
        return nativeAdPosId;
    }

}
