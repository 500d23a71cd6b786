/*
 * Loads one interstitial ad through the qq.e ad SDK and shows it, trying up to three formats in a
 * fixed order: a self-rendered native ad (slot code 12), then a native template ad (code 11), then
 * a plain interstitial (code 7 in portrait or code 1). The constructor and loadAd start the chain.
 * A failure or empty result in one stage posts the next stage to the main thread. Each load method
 * first calls release, so only one ad object and one view tree are held at a time. Native and
 * template ads are built into the container field and shown in a Dialog, while the plain
 * interstitial is shown by the SDK itself. Reporting through ReportUtil runs only when isReport is
 * true.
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
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * Holds at most one live ad object at a time, because every load path starts with release. The
 * fields activity, autoShow, listener, target, isReport and container are used here but not
 * declared in this class.
 */
public class InterstitialAdLoader extends AInterstitial {
    /**
     * Set only by loadInterstitial. show and showAsPopupWindow check it first to choose the SDK
     * path over the dialog path.
     */
    private InterstitialAD interstitialAD;

    /**
     * Slot IDs start empty and are filled lazily by their getters. release does not clear them, so
     * a reload reuses the cached values.
     */
    private String interstitialPosId = "";
    private String expressPosId = "";
    private String nativePosId = "";
    private String portraitPosId = "";//竖屏插屏 如果有才取，没有取横屏的

    /**
     * Set by loadExpressAd and cleared by release. The delayed load runnable checks it for null,
     * so a release that runs before the delay ends cancels the request.
     */
    private NativeExpressAD nativeExpressAd;
    /**
     * The first template view from the last successful load. release destroys it but keeps the
     * reference.
     */
    private NativeExpressADView nativeExpressView;

    /**
     * Non-null only while a self-rendered load is active. renderNativeAd and showInDialog use it
     * to tell which stage produced the ad.
     */
    private NativeAD nativeAd;

    private NativeADDataRef nativeAdData;//原生广告数据


    /**
     * The dialog that shows native and template ads. It is recreated on each showInDialog call and
     * dismissed by release.
     */
    private Dialog dialog;


    /**
     * Calls release before any field is set, so it runs on empty fields. Load errors, including
     * the exception thrown by checkActivity when the activity is not running, are logged here and
     * never reach the caller. The listener is still told in that case, because checkActivity calls
     * onError before it throws.
     */
    public InterstitialAdLoader(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Decides once, at construction, whether every later ReportUtil call in this loader runs.
        this.isReport = ADShow.isRt(activity);

        try {
            // The ad is requested right away; autoShow decides whether it also appears without a
            // later show call.
            loadNativeOrFallback();
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.init", e);
        }
    }

    /**
     * 有自渲染广告位时取自渲染，否则取原生模板或普通插屏
     */
    private void loadNativeOrFallback() {
        // A non-empty code-12 slot selects the self-rendered path. Otherwise the choice passes to
        // the template or plain interstitial check.
        String id = getNativeAdPosId(activity);
        if (id == null || id.length() <= 0) {
            loadNativeExpressOrInterstitial();
        } else {
            loadNativeAd();
        }
    }


    /**
     * 在广告视图右上角添加关闭按钮
     */
    private TextView createCloseButton(final ViewGroup adViewContainer) {
        // Builds a 30 dp square cross button on a round translucent black background and attaches
        // it to the given container's top-right corner with a 2 dp margin. The caller still has to
        // set the click listener.
        TextView closeButton = new TextView(this.activity);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            closeButton.setBackground(gd);
        } else {
            closeButton.setBackgroundDrawable(gd);
        }

        int size = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.topMargin = DeUtil.dip2px(activity, 2);
        lp.rightMargin = DeUtil.dip2px(activity, 2);
        // The LayoutParams are FrameLayout params, so the gravity and margins take effect only
        // because the native ad views act as frame-style containers.
        adViewContainer.addView(closeButton, lp);

        return closeButton;
    }



    /**
     * 根据屏幕方向，获取插屏广告的广告位id
     */
    private String getInterstitialPosId(Context context) {
        // Portrait prefers code 7 and landscape prefers code 1, and each falls back to the other.
        // A found ID is cached in its field, so later calls skip the lookup. If both lookups come
        // back empty, the method returns an empty or null string after logging, and
        // loadInterstitial treats that as "no slot".
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(portraitPosId)) {
                // Looked up only when the cache is empty, so after a rotation the cached ID for
                // the new orientation is used if one was stored earlier.
                portraitPosId = ADShow.getInstance().getPOSID(
                        context, 7, target, 1);

                if (TextUtils.isEmpty(portraitPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));

                    // The fallback goes into interstitialPosId and not portraitPosId. A later
                    // landscape call therefore finds it cached too.
                    interstitialPosId = ADShow.getInstance().getPOSID(
                            context, 1, target, 1);
                    if (TextUtils.isEmpty(interstitialPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    } else {
                        return interstitialPosId;
                    }
                }
            }

            // Reached either with a cached or freshly found portrait ID, or with an empty value
            // after both lookups failed.
            return portraitPosId;
        } else {
            if (TextUtils.isEmpty(interstitialPosId)) {
                interstitialPosId = ADShow.getInstance().getPOSID(
                        context, 1, target, 1);

                if (TextUtils.isEmpty(interstitialPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));

                    portraitPosId = ADShow.getInstance().getPOSID(
                            context, 7, target, 1);
                    if (TextUtils.isEmpty(portraitPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    } else {
                        return portraitPosId;
                    }
                }
            }

            return interstitialPosId;
        }
    }

    /**
     * A non-empty code-11 slot selects the template path. With no template slot, the plain
     * interstitial is the last stage of the chain.
     */
    private void loadNativeExpressOrInterstitial(){
        String id = getExpressPosId(activity);
        if (id == null || id.length() <= 0) {
            loadInterstitial();
        } else {
            loadExpressAd();
        }
    }

    /**
     * 获取到原生广告数据后的处理
     */
    private synchronized void renderNativeAd(List<NativeADDataRef> list) {
        // Synchronized because the SDK calls it through NativeAdCallback, while release and show
        // can run from the UI. Any exception, including the one checkActivity throws or an empty
        // list making get(0) fail, is only logged by the catch at the end, and the listener gets
        // no success or error callback from this method.
        try {
            checkActivity();
            // Reports the success under the same slot code 12 that getNativeAdPosId uses.
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 12, getNativeAdPosId(activity));
            nativeAdData = null;
            // Only the first ad of the list is used, which matches the load size of 1 requested in
            // loadNativeAd.
            nativeAdData = list.get(0);
            // The container is created in loadNativeAd, so it is null here only if release ran
            // while the load was pending.
            if (container != null) {
                // 处理原生广告的创意数据渲染和点击交互
                if(nativeAdData != null){
                    ViewGroup nativeAdContainer = null;
                    NativeADDataRef nativeADDataRef = nativeAdData;
                    // The ad's pattern type picks one of three view classes. Any other type leaves
                    // nativeAdContainer null and goes to the unsupported branch.
                    if (nativeADDataRef.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) {//三小图广告
                        final AdNative3Image threeImageView = new AdNative3Image(activity);
                        nativeAdContainer = threeImageView;
                        threeImageView.setText(nativeADDataRef.getDesc());
                        threeImageView.setTitle(nativeADDataRef.getTitle());
                        threeImageView.setImages(nativeADDataRef.getImgList());
                        threeImageView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        // The view's own button is hidden in every branch, so clicks are handled
                        // only by the listener set on the whole view.
                        threeImageView.buttonView.setVisibility(View.GONE);
                    } else if (nativeADDataRef.getAdPatternType() == AdPatternType.NATIVE_VIDEO
                            || nativeADDataRef.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT) {//视频/二大图二小文广告
                        final AdNative2Image2Text twoImageView = new AdNative2Image2Text(activity);
                        nativeAdContainer = twoImageView;
                        twoImageView.setTitle(nativeADDataRef.getTitle());
                        twoImageView.setText(nativeADDataRef.getDesc());
                        twoImageView.setBigImage(nativeADDataRef.getImgUrl());
                        twoImageView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        // Video ads use the same branch as image ads but show the static image and
                        // hide the media view, so video never plays in this layout.
                        twoImageView.mediaView.setVisibility(View.GONE);
                        twoImageView.imageView.setVisibility(View.VISIBLE);
                        twoImageView.buttonView.setVisibility(View.GONE);
                    }else if (nativeADDataRef.getAdPatternType() == AdPatternType.NATIVE_1IMAGE_2TEXT) {// 一小图二小文广告
                        final AdNative1Image2Text oneImageView = new AdNative1Image2Text(activity);
                        nativeAdContainer = oneImageView;
                        // The single-image layout is given the icon URL, not the main image URL.
                        oneImageView.setBigImage(nativeADDataRef.getIconUrl());
                        oneImageView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        oneImageView.setTitle(nativeADDataRef.getTitle());
                        oneImageView.setText(nativeADDataRef.getDesc());
                        oneImageView.buttonView.setVisibility(View.GONE);
                    }

                    if (nativeAdContainer != null) {
                        // Clears any earlier ad view so the container holds exactly one ad.
                        if (container != null && container.getChildCount() > 0) {
                            container.removeAllViews();
                        }

                        // The close button is added inside the ad view, so it sits on the ad's own
                        // top-right corner and leaves with it when the container is cleared.
                        TextView closeButton = createCloseButton(nativeAdContainer);
                        closeButton.setOnClickListener(new CloseClickListener(nativeAdContainer, nativeADDataRef));

                        // The width comes from buildAdSize, so it follows the screen width in
                        // portrait and the screen height in landscape.
                        ViewGroup.LayoutParams lParams = buildLayoutParams();

                        container.addView(nativeAdContainer, lParams);
                        nativeAdContainer.setBackgroundResource(android.R.color.white);

                        // 调用该方法，将会统计曝光数据，并且处理曝光回调
                        // container必须已经通过addView方法添加至视图树
                        nativeADDataRef.onExposured(nativeAdContainer);

                        // Set after onExposured, so a click is forwarded to the SDK only for an ad
                        // that has already been counted as shown.
                        nativeAdContainer.setOnClickListener(new NativeAdClickListener(nativeADDataRef));

                        // With autoShow the container is moved into a dialog at once. Otherwise it
                        // waits, detached from any window, for show.
                        if (autoShow) {
                            show();
                        }
                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + nativeADDataRef.getAdPatternType());
                        if (listener != null) {
                            listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                        }
                        // Releases and returns early, so onSuccess is skipped when the pattern
                        // type is not supported.
                        release();
                        return;
                    }



                }

                // release clears nativeAd, so success is reported only if no release ran during
                // rendering. Success is also reported when nativeAdData was null and nothing was
                // drawn.
                if (listener != null && nativeAd != null) {
                    listener.onSuccess();
                }
            }else {
                if (listener != null && nativeAd != null) {
                    listener.onError(new ADError(-1,"广告容器为null"));
                }
                // Without a container the ad cannot be shown, so the loader drops every ad object
                // after reporting the error.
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
     * 根据屏幕方向，获取插屏广告的应用id
     */
    private String getInterstitialAppId(Context context) {
        // Follows the same portrait and landscape preference as getInterstitialPosId but does no
        // caching, and only portrait falls back. A landscape call with an empty code-1 app ID
        // returns that empty value.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String portraitAppId = ADShow.getInstance().getAppId(
                    context, 7, target, 1);
            if (TextUtils.isEmpty(portraitAppId)) {
                return ADShow.getInstance().getAppId(
                        context, 1, target, 1);
            }
            return portraitAppId;
        } else {
            return ADShow.getInstance().getAppId(
                    context, 1, target, 1);
        }
    }

    /**
     * 开始加载插屏广告
     */
    private void loadInterstitial() {
        // Clears any earlier ad first. release already sets nativeExpressAd to null.
        release();
        nativeExpressAd = null;
        // Throws if the activity is not running. The SDK callers in loadExpressAd catch and print
        // this.
        this.checkActivity();
        String id = getInterstitialPosId(activity);
        // An empty slot stops the chain with an error only when a listener is present.
        if (TsUtil.isEmpty(id) && listener != null) {
            listener.onError(new ADError(-1,"无普通广告位"));
            return;
        }
        interstitialAD = new InterstitialAD(activity, getInterstitialAppId(activity), id);
        interstitialAD.setADListener(new InterstitialCallback());
        if (isReport) ReportUtil.reportRequest(activity, 1, 1, id);
        // Uses the calling thread's Looper, so callers must be on a Looper thread, which the
        // main-thread posts in the fallback paths ensure. The 100 ms delay plus the null check
        // means a release inside that window cancels the load.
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
     * 插屏加载回调
     */
    class InterstitialCallback extends AbstractInterstitialADListener {
        /**
         * With autoShow the ad opens as a popup at once. The listener is told of success only if
         * interstitialAD was not released meanwhile.
         */
        @Override
        public void onADReceive() {
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 1,
                    getInterstitialPosId(activity));
            if (autoShow) {
                if (interstitialAD != null) {
                    if (activity != null && !activity.isFinishing()) {
                        // A finishing activity cannot host the popup, so the no-argument overload
                        // is used instead.
                        interstitialAD.showAsPopupWindow(activity);
                    } else {
                        interstitialAD.showAsPopupWindow();
                    }
                }
            }
            if (listener != null && interstitialAD != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(
                    adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) ReportUtil.reportRequestError(activity, 1, 1,
                    getInterstitialPosId(activity), adError.getErrorMsg());
        }

        @Override
        public void onADClicked() {
            super.onADClicked();
            if (isReport) ReportUtil.reportClick(activity, 1, 1,
                    getInterstitialPosId(activity));
        }

        @Override
        public void onADClosed() {
            super.onADClosed();
            if (listener != null) {
                listener.onClose();
            }
            try {
                release();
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
    }

    /**
     * Caches the code-11 template slot ID in expressPosId. An empty result is only logged, and the
     * caller treats it as "no template slot".
     */
    private String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(
                    context, 11, target, 1);

            if (TextUtils.isEmpty(expressPosId)) {
                NSLog.i("ad", "插屏ID空 1->11-> null");
            }
        }

        return expressPosId;
    }

    /**
     * 开始加载原生模板插屏
     */
    private void loadExpressAd() {
        // Clears earlier state. interstitialAD is already null after release.
        release();
        interstitialAD = null;
        this.checkActivity();
        // release sets container to null, so a new FrameLayout is always created here. The ad
        // later lives in it inside the dialog.
        if (container == null) {
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String id = getExpressPosId(activity);
        // Uses the width from buildAdSize with auto height. The app ID comes from slot code 11
        // with no orientation choice.
        nativeExpressAd = new NativeExpressAD(activity, buildAdSize(),
                ADShow.getInstance().getAppId(activity, 11, target, 1), id,
                new NativeExpressAD.NativeExpressADListener() {

                    @Override
                    public void onADLoaded(final List<NativeExpressADView> list) {
                        // SDK callbacks may arrive off the UI thread, so view work is posted to
                        // the main Looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result is handled like a failure and drops straight to
                                // the plain interstitial. It is posted once more so the current
                                // callback finishes first.
                                if (list == null || list.size() == 0) {
                                    //没有原生模板广告，改取普通插屏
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

                                    return;
                                }
                                if (isReport) ReportUtil.reportRequestSucc(activity, 1, 11,
                                        getExpressPosId(activity));
                                nativeExpressView = list.get(0);
                                // render is requested before the view is attached. If rendering
                                // fails, onRenderFail starts the interstitial fallback even after
                                // onSuccess was reported.
                                nativeExpressView.render();
                                // The container is null only if release ran after the load
                                // started. The view is then not attached, but onSuccess below is
                                // still called.
                                if (container != null) {
                                    if (container.getChildCount() > 0) {
                                        container.removeAllViews();
                                    }

                                    container.addView(nativeExpressView);
                                    if (autoShow) {
                                        show();
                                    }
                                }

                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        });
                    }

                    @Override
                    public void onRenderFail(final NativeExpressADView nativeExpressADView) {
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
                        if (isReport) ReportUtil.reportClick(activity, 1, 11,
                                getExpressPosId(activity));

                    }

                    @Override
                    public void onADClosed(NativeExpressADView nativeExpressADView) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null && activity != null) {
                                    listener.onClose();
                                }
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

                    @Override
                    public void onNoAD(AdError adError) {
                        NSLog.i("ad", "没有原生模板，取原生interstitial");
                        if (isReport) ReportUtil.reportRequestError(activity, 1, 11,
                                getExpressPosId(activity), adError.getErrorMsg());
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
                });
        // 视频广告的播放设置
        nativeExpressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI network auto play
                .setAutoPlayMuted(false) //  video mute init state
                .build());
        // Uses the SDK's default policy for confirming app downloads started from this ad.
        nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        if (isReport) ReportUtil.reportRequest(activity, 1, 11, id);
        // Same deferred, cancellable load as in loadInterstitial. Exactly one template ad is
        // requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeExpressAd != null) {
                    nativeExpressAd.loadAD(1);
                }
            }
        }, 100);
    }


    /**
     * 获取原生自渲染插屏的广告位id
     */
    private String getNativeAdPosId(Context context) {
        // Caches the code-12 self-rendered slot ID. An empty result is only logged, and
        // loadNativeOrFallback then skips this stage.
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(
                    context, 12, target, 1);

            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "插屏ID空 1->12-> null");
            }
        }

        return nativePosId;
    }

    /**
     * 开始加载原生自渲染插屏
     */
    private void loadNativeAd() {
        // release also clears interstitialAD and the template fields, so this stage starts from a
        // clean state.
        release();
        this.checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String id = getNativeAdPosId(activity);
        // NativeAdCallback receives the result and sends a loaded list to renderNativeAd.
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), id, new NativeAdCallback());
        if (isReport) ReportUtil.reportRequest(activity, 1, 12, getNativeAdPosId(activity));
        // The load is deferred by 100 ms and dropped if release cleared nativeAd in the meantime.
        // One ad is requested, matching get(0) in renderNativeAd.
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
     * 原生广告回调
     */
    class NativeAdCallback implements NativeAD.NativeAdListener {


        @Override
        public void onADLoaded(List<NativeADDataRef> ads) {
            renderNativeAd(ads);
        }


        @Override
        public void onADStatusChanged(NativeADDataRef ad) {
            if (!ad.isAPP() || ad.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(ad));
            }

        }

        @Override
        public void onADError(NativeADDataRef ad, AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) ReportUtil.reportRequestError(activity, 1, 12,
                    getNativeAdPosId(activity), error.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNativeExpressOrInterstitial();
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
        public void onNoAD(AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) ReportUtil.reportRequestError(activity, 1, 12,
                    getNativeAdPosId(activity), error.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNativeExpressOrInterstitial();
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
    }

    // 构建原生广告的自适应尺寸
    private ADSize buildAdSize() {
        // Example: portrait, 1080 px wide, density 3.0 gives (int)(360 + 0.5) = 360 dp, so the ad
        // is 330 dp wide. With no activity, or an orientation that is neither portrait nor
        // landscape, the 340 default gives 310 dp.
        int adWidth = 340; // 默认宽度为340
        ADSize adSize = null;
        if(activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){ // 横屏模式
                // In landscape the height is the short side of the screen, so the ad keeps the
                // portrait-sized width and does not stretch across the wide side.
                adWidth = (int) (dm.heightPixels / dm.density + 0.5f);
            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                adWidth = (int) (dm.widthPixels / dm.density + 0.5f);
            }
        }
        // 广告宽度为屏幕宽度减30dp，高度为自适应
        adSize = new ADSize(adWidth - 30, ADSize.AUTO_HEIGHT);
        return adSize;
    }

    // 构建原生广告视图的布局参数
    private ViewGroup.LayoutParams buildLayoutParams() {
        // Turns the dp width from buildAdSize into view layout params, so the self-rendered view
        // is sized like a template ad.
        ADSize adSize = buildAdSize();
        int widthDp = adSize.getWidth(); // 以dp为单位
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Compares against the SDK's size constants first, so a special width value is not treated
        // as dp. A positive width is converted to pixels, and a value that matches nothing keeps
        // MATCH_PARENT.
        if(widthDp == ADSize.FULL_WIDTH) {
            lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }else if(widthDp == ADSize.AUTO_HEIGHT){
            lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else if(widthDp > 0){
            lParams.width = DeUtil.dip2px(activity, widthDp);
        }
        lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lParams;
    }

    // 关闭按钮点击回调
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup adContainer;
        private NativeADDataRef adData;
        private boolean clicked;

        private CloseClickListener(ViewGroup adContainer, NativeADDataRef adData) {
            this.adContainer = adContainer;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            // The listener is told before release, so it can still read loader state that release
            // is about to clear.
            if (listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                // A failed first release is retried once. Fields already cleared before the
                // failure are skipped by release's null checks.
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /**
     * Shows the container in a new untitled dialog that back presses and outside touches cannot
     * close, so it closes only through the ad's close controls or release.
     */
    private void showInDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before its content is set. The window changes below are applied
        // after show.
        dialog.show();
        // A view can have only one parent, so it is detached from any earlier dialog before it is
        // set as the new content.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // Dims what is behind the dialog by half. setDimAmount covers API 14 and up, and older
        // devices set the attribute and the dim flag by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(.5f);
        } else {
            final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.dimAmount = .5f;
            dialog.getWindow().setAttributes(attributes);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background lets the ad view's own white background and rounded
        // close button show without the dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if(isReport) {
            // A set nativeAd means the self-rendered stage produced the ad. Otherwise the exposure
            // is counted for the template slot.
            if(nativeAd != null) {
                ReportUtil.reportExposured(activity, 2, 12,
                            getNativeAdPosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 2, 11,
                        getExpressPosId(activity));
            }

        }
    }

    // 原生广告点击回调
    class NativeAdClickListener implements View.OnClickListener {
        private NativeADDataRef dataRef;

        private NativeAdClickListener(NativeADDataRef dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public void onClick(View v) {
            if (dataRef != null) {
                // The SDK's onClicked must get the view that was passed to onExposured, which is
                // this same container view.
                dataRef.onClicked(v);
            }

            if (isReport) ReportUtil.reportClick(activity, 1, 12,
                    getNativeAdPosId(activity));
        }
    }

    @Override
    public void closeAd() {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    @Override
    public void loadAd() {
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.checkActivity();
            loadNativeOrFallback();
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void show() {
        if (interstitialAD != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAD.show(activity);
            } else {
                interstitialAD.show();
            }
            // The exposure is reported after show is called, whether or not the SDK has finished
            // loading the ad.
            if (isReport) ReportUtil.reportExposured(activity, 2, 1,
                    getInterstitialPosId(activity));
        } else if(container != null) {
            showInDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {

        if (interstitialAD != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAD.showAsPopupWindow(activity);
            } else {
                interstitialAD.showAsPopupWindow();
            }
            if (isReport) ReportUtil.reportExposured(activity, 2, 1,
                    getInterstitialPosId(activity));
        } else if(container != null) {
            showInDialog();
        }

    }

    /**
     * Frees the SDK objects, views and dialog so the next load starts clean. Cached slot IDs and
     * nativeExpressView stay set. Calling it more than once is harmless because each step checks
     * for null or sets null.
     */
    private void release() {
        if (interstitialAD != null) {
            interstitialAD.closePopupWindow();
            // The popup is closed before destroy, so a popup that is showing is taken off screen
            // before the SDK object is freed.
            interstitialAD.destroy();
            interstitialAD = null;
        }
        if (nativeExpressView != null) {
            nativeExpressView.destroy();
        }
        if (nativeAdData != null) {
            nativeAdData = null;
        }
        if (container != null) {
            // Views are removed before the reference is dropped, so an ad view detached here can
            // be attached to a new container later.
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        nativeExpressAd = null;
        nativeAd = null;
    }

    private void checkActivity() {

        // Tells the listener and then throws the checked exception unchecked, so load paths stop
        // at once and their callers' catch blocks log it.
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");

            NSLog.e("ad", "adinterstitial.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
