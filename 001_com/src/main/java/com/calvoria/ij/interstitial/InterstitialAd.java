/*
 * Loads and shows an interstitial ad through a fallback chain of three ad SDK formats. A
 * self-rendered native ad loads first when a code-12 slot is configured; when it is missing or
 * fails, a template express ad loads if a code-11 slot exists, and the SDK's unified interstitial
 * comes last, with its slot taken from codes 7 and 1 by orientation. Each load starts with
 * release(), so a new attempt begins with no ad objects left, and the SDK load call is posted 100
 * ms later. Native and express results are built into the inherited container and shown in a
 * dimmed dialog, while the unified ad is shown by the SDK itself. The listener, autoShow and
 * isReport fields from the base class steer callbacks, automatic display and reporting, and every
 * close path ends in release().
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
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class InterstitialAd extends AInterstitial {

    /**
     * Unified interstitial from the last fallback step; while it is non-null, show() and
     * showAsPopupWindow() hand display to it instead of the dialog, and release() destroys it.
     */
    private UnifiedInterstitialAD interstitialAD;
    /**
     * Dialog wrapping the container for native and express ads; showDialog() creates a new one on
     * every call, and release() dismisses it.
     */
    private Dialog dialog;
    /**
     * Express ad loader; the delayed load task checks it, so a release() before the 100 ms elapse
     * stops the request.
     */
    private NativeExpressAD nativeExpressAd;

    //原生模板的视图
    private NativeExpressADView nativeExpressView;

    //原生自渲染广告数据
    private NativeADDataRef nativeAdData;

    //自渲染广告加载器
    private NativeAD nativeAd;

    /**
     * Cached slot IDs, each filled on its first non-empty lookup and reused afterward so loads and
     * reports use the same ID; an empty value causes a fresh lookup on the next call.
     */
    private String defaultPosId = "";
    private String posId11 = "";
    private String nativePosId = "";

    /**
     * Code-7 slot, preferred in portrait by getDefaultPosId() and used as the landscape fallback.
     */
    private String altPosId = "";

    /**
     * Releases any previous ad first, tolerating failures, then stores the context and callbacks
     * before choosing a format, because every loader reads activity, target and listener. A
     * non-empty native slot starts the native path; otherwise chooseAndLoadAd() picks express or
     * unified.
     */
    public InterstitialAd(Activity ctx, boolean autoShow, String target, ADListener listener) {
        try {
            this.release();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }
        this.activity = ctx;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // isReport gates every ReportUtil call in this class.
        isReport = ADShow.isRt(ctx);
        //优先加载自渲染广告
        String nativePosId = this.getNativePosId(ctx);
        if(nativePosId != null && nativePosId.length() > 0) {
            this.loadNativeAd();
        }
        else
            this.chooseAndLoadAd();//备用加载
    }

    /**
     * Picks the unified interstitial slot by orientation. In portrait the code-7 slot is tried
     * first and the code-1 slot only if it is empty; for any other orientation the order is
     * reversed. A cached non-empty value skips the lookup. For example, portrait with altPosId
     * empty, code 7 returning empty and code 1 returning "A" gives "A"; if both lookups come back
     * empty, the preferred slot's empty or null result is returned and each miss is logged.
     */
    private String getDefaultPosId(Context ctx) {
        String posId = "";
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if (TextUtils.isEmpty(altPosId)) {
                altPosId = ADShow.getInstance().getPOSID(ctx, 7, target, 1);
                if (TextUtils.isEmpty(altPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    // This fallback result is returned directly and altPosId stays empty, so every
                    // later portrait call repeats both lookups.
                    this.defaultPosId = ADShow.getInstance().getPOSID(ctx, 1, target, 1);
                    if (TextUtils.isEmpty(this.defaultPosId))
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    else
                        return this.defaultPosId;
                }
            }
            posId = altPosId;
        } else {
            if (TextUtils.isEmpty(this.defaultPosId)) {
                this.defaultPosId = ADShow.getInstance().getPOSID(ctx, 1, target, 1);
                if (TextUtils.isEmpty(this.defaultPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    // Mirror of the portrait branch: defaultPosId stays empty here, so later
                    // landscape calls look up both codes again.
                    altPosId = ADShow.getInstance().getPOSID(ctx, 7, target, 1);
                    if (TextUtils.isEmpty(altPosId))
                        NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    else
                        return altPosId;
                }
            }
            posId = this.defaultPosId;
        }
        return posId;
    }

    /**
     * Second step of the chain: a configured code-11 slot selects the express ad, which itself
     * falls back to the unified ad; with no such slot the unified ad loads directly.
     */
    private void chooseAndLoadAd() {
        //优先加载模板广告
        String expressPosId = this.getExpressPosId(activity);
        if(expressPosId != null && expressPosId.length() > 0) {
            this.loadExpressAd();
        } else
            this.loadUnifiedAd();
    }

    /**
     * Handles the native SDK's result. It takes the first entry, builds a layout for its pattern
     * type, adds a close button and click handling, puts the layout in the container, reports
     * exposure to the SDK, and shows it when autoShow is set. Being synchronized, two deliveries
     * cannot build into the container at the same time. Any exception, including an empty list
     * failing at get(0), is only logged, so the listener hears nothing in that case.
     */
    private synchronized void onNativeAdLoaded(List<NativeADDataRef> list) {
        try {
            // Throws when the activity is no longer valid; the exception lands in the catch below
            // after the listener has already received an error.
            checkActivity();
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 12, this.getNativePosId(activity));
            }
            if(nativeAdData != null) {
                nativeAdData = null;
            }
            //一次只广告1个，不需要list的，索引0即可
            nativeAdData = list.get(0);

            if(container != null) {
                if(nativeAdData != null) {
                    final NativeADDataRef adData = nativeAdData;
                    //根据广告返回的信息构造UI
                    View adView = null;
                    // Types 1 and 2 share the big-image layout; the media and button views are
                    // hidden, so only the static image and the texts show.
                    if(adData.getAdPatternType() == 1 || adData.getAdPatternType() == 2) {//一大图，带描述和标题
                        AdNative2Image2Text addrIm2Tx2 = new AdNative2Image2Text(activity);
                        addrIm2Tx2.setTitle(adData.getTitle());
                        addrIm2Tx2.setText(adData.getDesc());
                        addrIm2Tx2.setBigImage(adData.getImgUrl());
                        //设置广告类型标识图标，一般是"广告"两个汉字
                        addrIm2Tx2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adView = addrIm2Tx2;
                        addrIm2Tx2.mediaView.setVisibility(View.GONE);
                        addrIm2Tx2.imageView.setVisibility(View.VISIBLE);
                        addrIm2Tx2.buttonView.setVisibility(View.GONE);
                    }
                    else if(adData.getAdPatternType() == 3) {//横向的3个图
                        AdNative3Image addrIm3 = new AdNative3Image(activity);
                        addrIm3.setText(adData.getDesc());
                        addrIm3.setTitle(adData.getTitle());
                        addrIm3.setImages(adData.getImgList());//3张图
                        addrIm3.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        addrIm3.buttonView.setVisibility(View.GONE);
                        adView = addrIm3;
                    }
                    else if(adData.getAdPatternType() == 4) {
                        AdNative1Image2Text addrIm1Tx2 = new AdNative1Image2Text(activity);
                        // This layout's big image comes from the icon URL, not the image URL.
                        addrIm1Tx2.setBigImage(adData.getIconUrl());//只有一张大图
                        addrIm1Tx2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        addrIm1Tx2.setTitle(adData.getTitle());
                        addrIm1Tx2.setText(adData.getDesc());
                        addrIm1Tx2.buttonView.setVisibility(View.GONE);
                        adView = addrIm1Tx2;
                    }
                    else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + adData.getAdPatternType());
                        if (listener != null) {
                            listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                        }
                        release();
                        return;
                    }
                    if (adView != null) {
                        if(container != null)
                            if(container.getChildCount() > 0)
                                container.removeAllViews();
                        // The cast relies on each custom layout being a ViewGroup, which
                        // addCloseButton needs in order to add the button as a child.
                        final ViewGroup adviewWraper = (ViewGroup)adView;
                        TextView vClose = this.addCloseButton(adviewWraper);
                        vClose.setOnClickListener(new AdCloseClickListener(adviewWraper, adData));
                        //将图片广告UI加入到其他广告容器中
                        ViewGroup.LayoutParams params = buildLayoutParams();
                        container.addView(adviewWraper, params);
                        adviewWraper.setBackgroundResource(android.R.color.white);

                        // Tells the SDK the ad was exposed as soon as it is attached; when
                        // autoShow is off, that happens before any dialog appears.
                        adData.onExposured(adviewWraper);
                        //设置广告点击事件监听器
                        adviewWraper.setOnClickListener(new AdImageClickListener(adData));

                        if (autoShow) {
                            show();
                        }
                    }
                }
                // onSuccess requires nativeAd to be non-null, so a release() that ran before this
                // callback suppresses it.
                if(this.listener != null && this.nativeAd != null) {
                    this.listener.onSuccess();
                }
            } else {
                if(this.listener != null && this.nativeAd != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    this.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Chooses the app ID with the same orientation preference as getDefaultPosId() (code 7, then
     * code 1 in portrait; code 1 only otherwise) but without caching.
     */
    private String getAppId2(Context ctx) {
        String appId = "";
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String altAppId = ADShow.getInstance().getAppId(ctx, 7, target, 1);
            if (TextUtils.isEmpty(altAppId))
                appId = ADShow.getInstance().getAppId(ctx, 1, target, 1);
            else
                appId = altAppId;
        } else {
            appId = ADShow.getInstance().getAppId(ctx, 1, target, 1);
        }
        return  appId;
    }

    /**
     * 加载普通插屏广告
     */
    private void loadUnifiedAd(){
        // Clears the failed express or native attempt before creating the unified ad; release()
        // also drops the container, so show() later takes the interstitialAD branch.
        this.release();
        nativeExpressAd = null;
        checkActivity();
        String posId = this.getDefaultPosId(activity);
        // An empty slot with a listener ends the chain here with an error.
        if(TsUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "无普通广告位"));
        } else {
            interstitialAD = new UnifiedInterstitialAD(activity, getAppId2(activity), posId, new UnifiedAdHandler());
            if(isReport) {
                ReportUtil.reportRequest(activity, 1, 1, posId);
            }
            // new Handler() binds to the calling thread's Looper, so this must run on a Looper
            // thread; the 100 ms delay plus the null check let a release() in between cancel the
            // load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(interstitialAD != null)
                        interstitialAD.loadAD();
                }
            }, 100);
        }
    }

    /**
     * 获取模板广告位ID
     */
    private String getExpressPosId(Context ctx) {
        // Looks up and caches the code-11 slot; an empty result is logged at info level because it
        // only means the express step is skipped.
        if (TextUtils.isEmpty(posId11)) {
            posId11 = ADShow.getInstance().getPOSID(ctx, 11, target, 1);
            if (TextUtils.isEmpty(posId11)) {
                NSLog.i("ad", "插屏ID空 1->11-> null");
            }
        }
        return posId11;
    }

    private void loadExpressAd(){
        this.release();
        interstitialAD = null;
        checkActivity();
        // release() just cleared the container, so a fresh FrameLayout is created here for the
        // express view.
        if(container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String posId = this.getExpressPosId(activity);
        // Express ad requested at the buildAdSize() width with automatic height, using the code-11
        // app ID.
        nativeExpressAd = new NativeExpressAD(activity, buildAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(final List<NativeExpressADView> list) {
                // Moves the SDK callback onto the main thread before touching views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result is treated like no ad and falls through to the unified
                        // ad.
                        if(list == null || list.size() == 0) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadUnifiedAd();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            if(isReport) {
                                ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
                        }
                        if(nativeExpressView != null) {
                            nativeExpressView = null;
                        }
                        // Only the first view is used, matching the single ad requested by
                        // loadAD(1) below.
                        nativeExpressView = list.get(0);
                        //调用render方法后sdk才会开始展示广告
                        nativeExpressView.render();

                            // The rendered view is added to the container, but the dialog appears
                            // only through show(), called now when autoShow is set or later by the
                            // caller.
                            if(container != null) {
                                if (container.getChildCount() > 0) {
                                    container.removeAllViews();
                                }
                                container.addView(nativeExpressView);
                                if (autoShow) {
                                    show();
                                }
                            }
                            if( listener != null) {
                                listener.onSuccess();
                            }
                        }
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadUnifiedAd();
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
                if(isReport) {
                    ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null && activity != null)
                            listener.onClose();
                        try {
                            release();
                        } catch (Exception e1) {
                            e1.printStackTrace();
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
                if(isReport) {
                    ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), adError.getErrorMsg());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadUnifiedAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        VideoOption videoOption = new VideoOption.Builder().
                setAutoPlayPolicy(0)//设置视频自动播放策略
                .setAutoPlayMuted(false)//设置视频初始化静音或非静音
                .build();
        nativeExpressAd.setVideoOption(videoOption);
        nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // The request is reported when the loader is created, before the delayed load actually
        // starts.
        if(isReport) {
            ReportUtil.reportRequest(activity, 1, 11, posId);
        }
        // Same delayed, cancellable load as in loadUnifiedAd(), requesting one ad.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nativeExpressAd != null)
                    nativeExpressAd.loadAD(1);
            }
        }, 100);
    }

    /**
     * 获取自渲染广告位ID
     */
    private String getNativePosId(Context ctx) {
        // Caches the code-12 slot; an empty value makes the constructor and loadAd() skip the
        // native step.
        if(TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(ctx, 12, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "插屏ID空 1->12-> null");
            }
        }
        return nativePosId;
    }

    private void loadNativeAd(){
        this.release();
        checkActivity();
        // Always true after release(), so each native load gets a fresh FrameLayout container.
        if(container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String posId = this.getNativePosId(activity);
        // NativeAdHandler receives the result and sends failures on to chooseAndLoadAd().
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new NativeAdHandler());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 12, this.getNativePosId(activity));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null)
                    nativeAd.loadAD(1);
            }
        }, 100);
    }

    /**
     * Returns the ad width in dp. In portrait it is the screen width, and in landscape the height,
     * each converted to dp and rounded, minus a 30 dp margin. For example, 1080 px wide at density
     * 3.0 in portrait gives 1080 / 3 + 0.5 = 360.5, which truncates to 360 and then becomes 330.
     * Without an activity, or with an undefined orientation, 340 becomes 310.
     */
    private ADSize buildAdSize() {
        int width = 340;
        if(activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int ori = activity.getResources().getConfiguration().orientation;
            if(ori == Configuration.ORIENTATION_LANDSCAPE){
                width = (int)(dm.heightPixels / dm.density + 0.5f);
            } else if(ori == Configuration.ORIENTATION_PORTRAIT){
                width = (int)(dm.widthPixels / dm.density + 0.5f);
            }
        }
        width -= 30;
        return new ADSize(width, ADSize.AUTO_HEIGHT);
    }

    /**
     * Turns the ad width into LayoutParams with wrap-content height. The SDK's special FULL_WIDTH
     * and AUTO_HEIGHT values are checked first, and a positive dp width such as 330 is converted
     * to pixels with DeUtil.dip2px.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        int width = buildAdSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH) {
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
        } else if (width == ADSize.AUTO_HEIGHT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeUtil.dip2px(activity, width);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Shows the container in a fresh non-cancellable dialog, so only the close button or an SDK
     * close removes it. Any dialog still showing is dismissed first.
     */
    private void showDialog(){
        if(null != dialog && dialog.isShowing()){
            dialog.dismiss();
        }
        // A View can have only one parent; removing the container from an earlier dialog avoids
        // the IllegalStateException that adding it again would throw.
        if(container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // Content is set after show(), then the window is dimmed at 0.5 and given a transparent
        // background, so only the ad layout and the dim show.
        dialog.setContentView(container);
        // Uses setDimAmount on API 14 and later; older versions set the dim amount and
        // FLAG_DIM_BEHIND on the window attributes directly.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            dialog.getWindow().setDimAmount(0.5f);
        }
        else
        {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount=0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // If nativeAd is still set, the container holds a native ad; otherwise it is reported as
        // the express ad.
        if(isReport) {
            if(this.nativeAd != null)//自渲染
                ReportUtil.reportExposured(activity, 2, 12, getNativePosId(activity));
            else//模板
                ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
        }
    }

    /**
     * Adds a 30 dp round close button at the top-right corner of the ad layout, 2 dp in from both
     * edges, and returns it so the caller can attach the close handler.
     */
    private TextView addCloseButton(ViewGroup targetLayout) {
        TextView vClose = new TextView(activity);
        vClose.setTextColor(Color.WHITE);
        vClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        vClose.setText("\u2573"); //CLOSE
        vClose.setGravity(Gravity.CENTER);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL); // 设置shape是圆形
        drawable.setColor(Color.parseColor("#4D000000")); // 设置颜色
        drawable.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground needs API 16; older versions use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vClose.setBackground(drawable);
        } else {
            vClose.setBackgroundDrawable(drawable);
        }
        int sideLength = DeUtil.dip2px(activity, 30);  //defining the layout parameters of the close button
        FrameLayout.LayoutParams paramsClose = new FrameLayout.LayoutParams(sideLength, sideLength);
        paramsClose.gravity = Gravity.TOP | Gravity.RIGHT;
        paramsClose.topMargin = DeUtil.dip2px(activity, 2); // Margin for close button to appear with some margin at top and right side.
        paramsClose.rightMargin = DeUtil.dip2px(activity, 2);
        targetLayout.addView(vClose, paramsClose);
        return vClose;
    }

    @Override
    public void loadAd() {
        try {
            this.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.checkActivity();
            //优先加载自渲染广告
            String nativePosId = this.getNativePosId(activity);
            if(nativePosId != null && nativePosId.length() > 0) {
                this.loadNativeAd();
            } else
                this.chooseAndLoadAd();
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void show() {
        if(interstitialAD != null) {
            if(activity == null || activity.isFinishing()) {
                interstitialAD.show();
            } else {
                interstitialAD.show(activity);
            }
            if(isReport) {
                // Exposure for the unified ad is reported here, at show time, not in the SDK
                // callbacks.
                ReportUtil.reportExposured(activity, 2, 1, getDefaultPosId(activity));
            }
        } else if(container != null) {
            this.showDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        if(interstitialAD != null) {
            if(activity == null || activity.isFinishing()) {
                interstitialAD.showAsPopupWindow();
            } else {
                interstitialAD.showAsPopupWindow(activity);
            }
            if(isReport) {
                ReportUtil.reportExposured(activity, 2, 1, getDefaultPosId(activity));
            }
        } else if(container != null) {
            this.showDialog();
        }
    }

    /**
     * 释放资源
     */
    private void release() {
        if(interstitialAD != null) {
            interstitialAD.destroy();
            interstitialAD = null;
        }
        if (nativeExpressView != null) {
            nativeExpressView.destroy();
        }
        nativeAdData = null;
        if(container != null) {
            container.removeAllViews();
            container = null;
        }
        if(null != dialog && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog= null;
        nativeExpressAd = null;
        nativeAd = null;
    }


    @Override
    public void closeAd() {
        try {
            this.release();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    /**
     * Guards every loader. When the activity is no longer valid, the listener receives an error
     * and the exception is rethrown unchecked through sneakyThrow, so callers need no throws
     * clause but still stop.
     */
    private void checkActivity() {
        try {
            if(!TsUtil.isValidActivity(activity)) {
                if(listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adinterstitial.precondition", e);
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Callbacks for the unified interstitial, the last step of the chain, so failures here go
     * straight to the listener with the SDK's error code.
     */
    class UnifiedAdHandler implements UnifiedInterstitialADListener
    {
        /**
         * On receive, the ad is reported and, when autoShow is set, shown as a popup; onSuccess
         * fires only if release() has not cleared interstitialAD.
         */
        @Override
        public void onADReceive() {
            if(isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 1, getDefaultPosId(activity));
            }
            if(autoShow) {
                if(interstitialAD != null) {
                    if(activity == null || activity.isFinishing()) {
                        interstitialAD.showAsPopupWindow();
                    } else {
                        interstitialAD.showAsPopupWindow(activity);
                    }
                }
            }
            if( listener != null &&interstitialAD!=null){
                 listener.onSuccess();
            }
        }
        @Override
        public void onNoAD(AdError error) {
            if( listener != null){
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            if(isReport) {
                ReportUtil.reportRequestError(activity, 1, 1, getDefaultPosId(activity), error.getErrorMsg());
            }
            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }
        @Override
        public void onADOpened() {

        }
        @Override
        public void onADExposure() {

        }
        @Override
        public void onADClicked() {
            if(isReport) {
                ReportUtil.reportClick(activity, 1, 1, getDefaultPosId(activity));
            }
        }
        @Override
        public void onADLeftApplication() {

        }
        @Override
        public void onADClosed() {
            if(listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks for the native load: a success goes to onNativeAdLoaded(), and both failure kinds
     * move to the next step of the chain on the main thread.
     */
    class NativeAdHandler implements NativeAD.NativeAdListener {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            onNativeAdLoaded(list);
        }

        @Override
        public void onNoAD(final AdError adError) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 12, getNativePosId(activity), adError.getErrorMsg());
            }
            // If the next step throws, for example because the activity is gone, the listener
            // receives the native failure's error code and message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        chooseAndLoadAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if(listener != null)
                            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                }
            });
        }

        @Override
        public void onADError(NativeADDataRef adData, final AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 12, getNativePosId(activity), error.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        chooseAndLoadAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if(listener != null)
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            //APP类广告处于状态4时不记录
            if(!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
            }
        }
    }

    /**
     * Close handler for native layouts: notifies the listener, then releases; if the first release
     * throws, the failure is logged and the release is tried once more.
     */
    class AdCloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeADDataRef adData;
        private boolean closeFlag;

        private AdCloseClickListener(ViewGroup container, NativeADDataRef adData) {
            this.container = container;
            this.adData = adData;
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Click handler for native layouts: passes the clicked view to adData.onClicked, then reports
     * the click.
     */
    class AdImageClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private AdImageClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View view) {
            if(this.adData != null) {
                this.adData.onClicked(view);
            }
            if(isReport) {
                ReportUtil.reportClick(activity, 1, 12, getNativePosId(activity));
            }
        }
    }
}
