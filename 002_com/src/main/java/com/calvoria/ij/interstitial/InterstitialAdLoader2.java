/*
 * Loads one interstitial ad by trying three sources in turn and shows the result, reporting events
 * through ADListener. If a type 12 position id exists, a self-rendered native ad is tried first.
 * Otherwise, or when that load fails, a type 11 template ad is tried, and the plain interstitial
 * (type 1 or 7, chosen by orientation) comes last. Native results are placed in a FrameLayout
 * container that showDialog puts inside a Dialog, while the plain interstitial is shown by the SDK
 * itself. Each loader calls destroyAd first, so fields from an earlier attempt are cleared before
 * a new one starts. Failure callbacks post the next source onto the main looper, and ReportUtil
 * calls happen only when isReport is set.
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
 * The fields activity, autoShow, listener, target, isReport and container are not declared here,
 * so they come from AInterstitial and are shared by every loader and callback below.
 */
public class InterstitialAdLoader2 extends AInterstitial {
    /**
     * Non-null only after the plain interstitial source is chosen; show() checks it first, so
     * while it is set the SDK shows the ad instead of the dialog.
     */
    private InterstitialAD interstitialAD;     // 插屏广告
    private NativeExpressAD expressAd;  //原生模板广告
    /**
     * The first view from a template load; destroyAd calls destroy on it.
     */
    private NativeExpressADView expressView;
    private NativeUnifiedAD nativeUnifiedAD;     //原生自渲染广告
    /**
     * The single ad taken from a self-rendered load; destroyAd sets it back to null.
     */
    private NativeUnifiedADData nativeUnifiedADData;        // 一个NativeUnifiedADData代表一条原生广告

    /**
     * Position-id caches: an empty value means the lookup has not been done or found nothing, so
     * the getters ask ADShow again on the next call.
     */
    private String interstitialPosId="";
    private String expressPosId="";
    private String unifiedPosId="";
    /**
     * In portrait, pickPosId tries this id before interstitialPosId; in other orientations it is
     * tried second.
     */
    private String altPosId="";     //类型7的广告位
    /**
     * Hosts the container for the native sources; showDialog replaces it on each call and
     * destroyAd dismisses it.
     */
    private Dialog dialog;

    public InterstitialAdLoader2(Activity activity, boolean autoShow, String target, ADListener listener){
        try{
            // Clears any state before the new fields are stored.
            destroyAd();
        }catch (Exception e){
            NSLog.e("ad","initInterstitial.destory",e);
        }
        this.activity=activity;
        this.autoShow=autoShow;
        this.listener=listener;
        this.target=target;
        // Computed once per loader; every ReportUtil call in this class depends on it.
        isReport=ADShow.isRt(activity);
        try{
            // A failing checkActivity throws here, and the exception is only logged, so
            // construction still completes with no ad loading.
            loadUnifiedOrFallback();
        }catch (Exception e){
            NSLog.e("ad","AInterstitial.init",e);
        }
    }

    // 有原生自渲染位时取自渲染，否则取原生模板
    private void loadUnifiedOrFallback(){
        // A null or empty id skips the self-rendered source; the id is cached, so
        // loadNativeUnified reuses it without a second lookup.
        String unifiedId=getUnifiedPosId(activity);
        if(unifiedId!=null&&unifiedId.length()>0){
            loadNativeUnified();
        }else {
            loadFallback();
        }
    }

    /**
     * Chooses between the second and third sources; it is also reached from the self-rendered
     * onNoAD and onADError callbacks.
     */
    private void loadFallback(){
        String expressId=getExpressPosId(activity);
        if(expressId!=null&&expressId.length()>0){
            loadExpressInterstitial();
        }else {
            loadNormalInterstitial();
        }
    }

    /**
     * 插屏广告
     */
    private void loadNormalInterstitial(){
        // destroyAd also nulls container, so the dialog path cannot be used while this source is
        // active.
        destroyAd();
        expressAd=null;
        checkActivity();
        String posId=pickPosId(activity);
        // An empty id sends an error to the listener and stops before any SDK object is created.
        if(TsUtil.isEmpty(posId)&&this.listener!=null){
            this.listener.onError(new ADError(-1,"无普通广告位"));
            return;
        }
        // pickAppId must run after pickPosId, because it decides between type 7 and type 1 from
        // the caches that pickPosId has just filled.
        interstitialAD = new InterstitialAD(activity, pickAppId(activity), posId);
        interstitialAD.setADListener(new InterstitialAdListener());
        if(isReport)
            ReportUtil.reportRequest(activity,1,1,posId);
        // The load is delayed by 100 ms on a Handler for the calling thread's looper; the null
        // check skips the load if destroyAd ran during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(interstitialAD!=null)
                    interstitialAD.loadAD();
            }
        },100);
    }

    /**
     * 模板插屏广告
     */
    private void loadExpressInterstitial(){
        destroyAd();
        interstitialAD=null;
        checkActivity();
        // destroyAd always leaves container null, so each template load creates a new FrameLayout
        // here.
        if(container==null){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity= Gravity.CENTER;
            container=new FrameLayout(activity);
        }
        String posId=getExpressPosId(activity);
        // The app id uses type code 11 with the same target; the width comes from buildAdSize and
        // the height is WRAP_CONTENT.
        expressAd = new NativeExpressAD(activity, buildAdSize(),ADShow.getInstance().getAppId(activity, 11, target, 1), posId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // Posting to the main looper keeps the next load and its Handler on the UI thread.
                NSLog.i("ad","没有原生模板，取原生interstitial");
                if(isReport)
                    ReportUtil.reportRequestError(activity,1,11,getExpressPosId(activity),adError.getErrorMsg());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            loadNormalInterstitial();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                // An empty or null list is handled like onNoAD and moves on to the plain
                // interstitial.
                if(adList==null||adList.size()==0){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                loadNormalInterstitial();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                if(isReport)
                    ReportUtil.reportRequestSucc(activity,1,11,getExpressPosId(activity));
                // Only the first view is used, which matches the single ad requested by loadAD(1).
                expressView = adList.get(0);
                expressView.render();
                // If destroyAd ran after the request, container is null and the view is not
                // attached.
                if(container!=null){
                    if(container.getChildCount()>0)
                        container.removeAllViews();
                    container.addView(expressView);
                    // interstitialAD is null on this path, so show() takes the container branch
                    // and opens the dialog.
                    if(autoShow)
                        show();
                }
                if(listener!=null)
                    listener.onSuccess();
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                // A render failure also moves on to the plain interstitial, even though a template
                // ad was received.
                NSLog.i("ad","原生模板渲染失败，取原生interstitial");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            loadNormalInterstitial();
                        }catch (Exception e){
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
                if(isReport)
                    ReportUtil.reportClick(activity,1,11,getExpressPosId(activity));
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                // The listener is told before destroyAd dismisses the dialog and clears the
                // container.
                if(listener!=null&&activity!=null){
                    listener.onClose();
                }
                //释放
                try{
                    destroyAd();
                }catch (Exception e){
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
        // Video autoplays only on Wi-Fi, with sound on.
        expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).setAutoPlayMuted(false).build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if(isReport)
            ReportUtil.reportRequest(activity,1,11,posId);
        // Same 100 ms delay and null check as the plain interstitial load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 加载广告
                if(expressAd!=null)
                    expressAd.loadAD(1);
            }
        },100);

    }

    /**
     * 原生自渲染
     */
    private void loadNativeUnified(){
        // Unlike the other loaders, this one creates the container and NativeUnifiedAD; results
        // arrive through UnifiedAdListener, which hands them to addUnifiedAd on the main thread.
        destroyAd();
        checkActivity();
        if(container==null){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity= Gravity.CENTER;
            container=new FrameLayout(activity);
        }
        String posId=getUnifiedPosId(activity);
        // The app id uses type code 12.
        nativeUnifiedAD = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new UnifiedAdListener());
        if(isReport)
            ReportUtil.reportRequest(activity,1,12,getUnifiedPosId(activity));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nativeUnifiedAD!=null)
                    nativeUnifiedAD.loadData(1);
            }
        },100);

    }

    /**
     * Width in dp is taken from the screen's shorter side in both orientations, minus 30. Example:
     * portrait 1080 px wide at density 3.0 gives (int)(360 + 0.5) = 360, so 330. With no activity,
     * or an undefined orientation, the default 340 gives 310.
     */
    private ADSize buildAdSize(){
        int width = 340;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (activity != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, heightPixels is the shorter side; adding 0.5 before the int cast
                // rounds to the nearest dp.
                width = (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        return new ADSize(width-30, height);
    }

    /**
     * Runs on the main looper. An empty or null list throws at get(0), and the outer catch only
     * logs it.
     */
    private synchronized void addUnifiedAd(List<NativeUnifiedADData> adList){
        try {
            checkActivity();
            if(isReport)
                ReportUtil.reportRequestSucc(activity,1,12,getUnifiedPosId(activity));
            this.nativeUnifiedADData = null;
            this.nativeUnifiedADData = adList.get(0);
            if(container!=null){
                if(nativeUnifiedADData!=null){
                    NativeUnifiedADData ad=nativeUnifiedADData;
                    View adv=null;
                    // The pattern type picks the layout: 3 uses the image list, 1 or 2 uses one
                    // big image, and 4 uses the icon URL as the big image. Any other value falls
                    // to the unsupported branch.
                    if(ad.getAdPatternType()==3){
                        AdNative3Image adv2=new AdNative3Image(activity);
                        adv2.setText(ad.getDesc());
                        adv2.setTitle(ad.getTitle());
                        adv2.setImages(ad.getImgList());
                        // Every layout gets the same fixed logo image and hides its button view.
                        adv2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adv2.buttonView.setVisibility(View.GONE);
                        adv=adv2;
                    }else if(ad.getAdPatternType()==1||ad.getAdPatternType()==2){
                        AdNative2Image2Text adv2=new AdNative2Image2Text(activity);
                        adv2.setTitle(ad.getTitle());
                        adv2.setText(ad.getDesc());
                        adv2.setBigImage(ad.getImgUrl());
                        adv2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adv2.mediaView.setVisibility(View.GONE);
                        adv2.imageView.setVisibility(View.VISIBLE);
                        adv2.buttonView.setVisibility(View.GONE);
                        adv=adv2;
                    }else if(ad.getAdPatternType()==4){
                        AdNative1Image2Text adv2=new AdNative1Image2Text(activity);
                        adv2.setBigImage(ad.getIconUrl());
                        adv2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adv2.setTitle(ad.getTitle());
                        adv2.setText(ad.getDesc());
                        adv2.buttonView.setVisibility(View.GONE);
                        adv=adv2;
                    }
                    if(adv!=null){
                        if(container!=null){
                            if(container.getChildCount()>0)
                                container.removeAllViews();
                        }
                        // The ad is bound to an SDK NativeAdContainer, which is placed in our
                        // container with the size from buildLayoutParams.
                        NativeAdContainer cont=new NativeAdContainer(activity);
                        ViewGroup.LayoutParams params=buildLayoutParams();
                        container.addView(cont,params);
                        adv.setBackgroundResource(android.R.color.white);
                        List<View> viewList = new ArrayList<>();
                        viewList.add(adv);
                        cont.addView(adv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        //关闭
                        TextView close = createCloseButton(cont);
                        close.setOnClickListener(new CloseClickListener(ad));
                        // Only adv is passed as a clickable view; the close button handles its own
                        // clicks.
                        nativeUnifiedADData.bindAdToView(activity, cont, null, viewList);
                        // Errors after binding reach nativeAdEventListener, which restarts with
                        // loadFallback.
                        nativeUnifiedADData.setNativeAdEventListener(nativeAdEventListener);
                        if(autoShow)
                            show();
                    }else {
                        // An unsupported type reports an error and tears down, returning before
                        // onSuccess.
                        NSLog.i("ad", "不支持的原生广告模板类型："+ad.getAdPatternType());
                        if (listener != null) {
                            listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                        }
                        destroyAd();
                        return;
                    }
                }
                // onSuccess fires only while nativeUnifiedAD is still set, meaning destroyAd has
                // not run since this load started.
                if(listener!=null&&nativeUnifiedAD!=null)
                    listener.onSuccess();
            }else {
                // A null container means the ad arrived after teardown; an error is reported only
                // if the unified loader is still set.
                if(listener!=null&&nativeUnifiedAD!=null)
                    listener.onError(new ADError(-1, "广告容器为null"));
                //释放
                try{
                    destroyAd();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            NSLog.e("ad","addAd",e);
        }
    }

    /**
     * Closes a self-rendered ad: it notifies the listener, then tears down, trying destroyAd once
     * more if the first call throws.
     */
    class CloseClickListener implements View.OnClickListener{
        private NativeUnifiedADData adData;
        private boolean clicked;
        private CloseClickListener(NativeUnifiedADData adData){
            this.adData=adData;
        }
        @Override
        public void onClick(View v) {
            if(listener!=null)
                listener.onClose();
            try{
                destroyAd();
            }catch (Exception e){
                NSLog.e("ad","adnativecustom.closedClick",e);
                try{
                    destroyAd();
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        }
    }

    class UnifiedAdListener implements NativeADUnifiedListener {
        @Override
        public void onADLoaded(final List<NativeUnifiedADData> list) {
            // The SDK callback may not run on the UI thread, so view building is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addUnifiedAd(list);
                }
            });
        }

        @Override
        public void onNoAD(final AdError adError) {
            NSLog.i("ad","adinterstitial.onNoAD无原生自渲染，取原生模板");
            if(isReport)
                ReportUtil.reportRequestError(activity, 1,12, getUnifiedPosId(activity),adError.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try{
                        loadFallback();
                    }catch (Exception e){
                        e.printStackTrace();
                        NSLog.e("ad","adinterstitial.onNoAD无原生自渲染，取原生模板发生错误",e);
                        if(listener!=null){
                            listener.onError(new ADError(adError.getErrorCode(),adError.getErrorMsg()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns buildAdSize's dp width into pixels with DeUtil.dip2px, for example 330 dp for a
     * portrait 360 dp screen. A width matching the MATCH_PARENT or WRAP_CONTENT constants is
     * passed through unchanged, and height is always WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams buildLayoutParams(){
        ADSize adSize=buildAdSize();
        int width=adSize.getWidth();
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        if(width==ViewGroup.LayoutParams.MATCH_PARENT){
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        }else if(width== ViewGroup.LayoutParams.WRAP_CONTENT){
            params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        }else if(width>0){
            params.width=DeUtil.dip2px(activity,width);
        }

        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * 关闭按钮
     */
    private TextView createCloseButton(ViewGroup container){
        TextView textView=new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        textView.setText("╳");
        textView.setGravity(Gravity.CENTER);
        GradientDrawable drawable=new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeUtil.dip2px(activity,15));
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN){
            textView.setBackground(drawable);
        }else {
            textView.setBackgroundDrawable(drawable);
        }
        int closeSize=DeUtil.dip2px(activity,30);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(closeSize,closeSize);
        params.gravity= Gravity.TOP|Gravity.RIGHT;
        params.topMargin=DeUtil.dip2px(activity,2);
        params.rightMargin=DeUtil.dip2px(activity,2);
        container.addView(textView,params);
        return textView;
    }

    /**
     * Receives events for the bound self-rendered ad; only errors and clicks are acted on.
     */
    private NativeADEventListener nativeAdEventListener =new NativeADEventListener() {
        @Override
        public void onADExposed() {

        }

        @Override
        public void onADStatusChanged() {

        }

        @Override
        public void onADError(final AdError adError) {
            // An error after binding is handled like a failed load: it is reported with type 12,
            // then the template or plain source is tried.
            NSLog.i("ad","adinterstitial.onNoAD无原生自渲染，取原生模板");
            if(isReport)
                ReportUtil.reportRequestError(activity,1,12,getUnifiedPosId(activity),adError.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try{
                        loadFallback();
                    }catch (Exception e){
                        e.printStackTrace();
                        NSLog.e("ad","adinterstitial.onNoAD无原生自渲染，取原生模板发生错误",e);
                        if(listener!=null){
                            listener.onError(new ADError(adError.getErrorCode(),adError.getErrorMsg()));
                        }
                    }
                }
            });
        }

        @Override
        public void onADClicked() {
            if(isReport)
                ReportUtil.reportClick(activity,1,12,getUnifiedPosId(activity));
        }
    };


    @Override
    public void loadAd() {
        try{
            destroyAd();
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            checkActivity();
            loadUnifiedOrFallback();
        }catch (Exception e){
            NSLog.e("ad","AInterstitial.loadAd",e);
        }
    }

    @Override
    public void closeAd() {
        try{
            destroyAd();
        }catch(Exception e){
            NSLog.e("ad","closeAd",e);
        }
    }

    @Override
    public void show() {
        if(this.interstitialAD!=null){
            if(this.activity!=null&&!this.activity.isFinishing())
                this.interstitialAD.show(this.activity);
            else
                this.interstitialAD.show();
            if(isReport)
                ReportUtil.reportExposured(activity,2,1,pickPosId(activity));
        }else if(this.container!=null){
            showDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        if(this.interstitialAD!=null) {
            if (this.activity != null && !this.activity.isFinishing())
                this.interstitialAD.showAsPopupWindow(this.activity);
            else
                this.interstitialAD.showAsPopupWindow();
            if (isReport)
                ReportUtil.reportExposured(activity, 2, 1, pickPosId(activity));
        }else if(this.container!=null){
            showDialog();
        }
    }

    /**
     * Callbacks for the plain interstitial, the last source, so a failure here goes to the
     * listener with no further fallback.
     */
    class InterstitialAdListener extends AbstractInterstitialADListener {
        @Override
        public void onADReceive() {
            if(isReport)
                ReportUtil.reportRequestSucc(activity,1,1,pickPosId(activity));
            // autoShow uses the popup-window form, not show(), so no exposure report is sent from
            // here.
            if(autoShow&&interstitialAD!=null){
                if(activity!=null&&!activity.isFinishing())
                    interstitialAD.showAsPopupWindow(activity);
                else
                    interstitialAD.showAsPopupWindow();
            }
            // onSuccess is skipped if destroyAd has already nulled interstitialAD.
            if(listener!=null&&interstitialAD!=null)
                listener.onSuccess();
        }

        @Override
        public void onNoAD(AdError adError) {
            if(listener!=null)
                listener.onError(new ADError(adError.getErrorCode(),adError.getErrorMsg()));
            NSLog.e("ad","adinterstitial.onNoAD",new Exception(adError.getErrorCode()+","+adError.getErrorMsg()));
            if(isReport)
                ReportUtil.reportRequestError(activity,1,1,pickPosId(activity),adError.getErrorMsg());
        }

        @Override
        public void onADOpened() {
            super.onADOpened();
        }

        @Override
        public void onADExposure() {
            super.onADExposure();
        }

        @Override
        public void onADClicked() {
            super.onADClicked();
            if(isReport)
                ReportUtil.reportClick(activity,1,1,pickPosId(activity));
        }

        @Override
        public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public void onADClosed() {
            super.onADClosed();
            // The listener is told before teardown releases the SDK object.
            if(listener!=null)
                listener.onClose();
            //释放
            try{
                destroyAd();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void showDialog(){
        // A dialog from an earlier call is dismissed before a new one replaces it.
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
        dialog=new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题
        // The dialog is shown before setContentView, so its window exists when the dim and
        // background settings below are applied.
        dialog.show();
        // A view can have only one parent, so the container is detached from any earlier dialog
        // before it is set as content.
        if(container.getParent() instanceof ViewGroup)
            ((ViewGroup)container.getParent()).removeView(container);
        dialog.setContentView(container);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Dims the screen behind the dialog by half; older versions set dimAmount and
            // FLAG_DIM_BEHIND by hand.
            dialog.getWindow().setDimAmount(0.5f);//背景变暗程度
        }else {
            WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
            wl.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(wl);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the ad container visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(isReport){
            // A still-set nativeUnifiedAD means the container holds a self-rendered ad (type 12);
            // otherwise it is reported as a template ad (type 11).
            if(nativeUnifiedAD!=null)
                ReportUtil.reportExposured(activity,2,12,getUnifiedPosId(activity));
            else
                ReportUtil.reportExposured(activity,2,11,getExpressPosId(activity));
        }
    }

    /**
     * Forwards a view click to the held NativeADDataRef; clicks do nothing when it is null.
     */
    class DataRefClickListener implements View.OnClickListener{
        private NativeADDataRef adDataRef;
        private DataRefClickListener(NativeADDataRef adDataRef){
            this.adDataRef=adDataRef;
        }

        @Override
        public void onClick(View v) {
            if(adDataRef!=null)
                adDataRef.onClicked(v);
        }
    }


    /**
     * Every step checks for null, so it can run repeatedly, including from the constructor before
     * any ad exists. The position-id caches are not cleared, so later loads reuse them.
     */
    private void destroyAd(){
        if(interstitialAD!=null){
            interstitialAD.closePopupWindow();
            interstitialAD.destroy();
            interstitialAD=null;
        }
        if(expressView!=null)
            expressView.destroy();
        nativeUnifiedADData=null;
        if(container!=null){
            container.removeAllViews();
            container=null;
        }
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
        dialog=null;
        expressAd=null;
        nativeUnifiedAD=null;
    }

    @SneakyThrows
    private void checkActivity(){
        if(!TsUtil.isValidActivity(activity)){
            Exception e=new Exception("Activity is not running");
            if(this.listener!=null)
                this.listener.onError(new ADError(-1,e.getMessage()));
            NSLog.e("ad","adinterstitial.precondition",e);
            throw e;
        }
    }

    /**
     * Portrait tries type 7 and then type 1; other orientations try type 1 and then type 7.
     * Example: in portrait, type 7 empty and type 1 found returns the type 1 id and leaves
     * altPosId empty, so pickAppId then chooses the type 1 app id. Returns empty when both lookups
     * fail.
     */
    private String pickPosId(Context context){
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if(TextUtils.isEmpty(altPosId)){
                altPosId= ADShow.getInstance().getPOSID(context,7,target,1);
                if(TextUtils.isEmpty(altPosId)){
                    NSLog.i("ad","插屏ID空1->7-> null");
                    interstitialPosId=ADShow.getInstance().getPOSID(context,1,target,1);
                    if(!TextUtils.isEmpty(interstitialPosId)){
                        return interstitialPosId;
                    }else
                        NSLog.e("ad","插屏ID空",new Exception("1->1-> null"));
                }
            }
            return altPosId;
        }else {
            if(TextUtils.isEmpty(interstitialPosId)){
                interstitialPosId=ADShow.getInstance().getPOSID(context,1,target,1);
                if(TextUtils.isEmpty(interstitialPosId)){
                    NSLog.i("ad","插屏ID空1->1-> null");
                    altPosId= ADShow.getInstance().getPOSID(context,7,target,1);
                    if(!TextUtils.isEmpty(altPosId)){
                        return altPosId;
                    }else
                        NSLog.e("ad","插屏ID空",new Exception("1->7-> null"));
                }
            }
            return interstitialPosId;
        }
    }

    /**
     * In portrait, returns the app id for whichever cached id is non-empty, preferring type 7, or
     * an empty string if both are empty. In other orientations it always returns the type 1 app
     * id.
     */
    private String pickAppId(Context context){
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if(!TextUtils.isEmpty(altPosId)){
                return ADShow.getInstance().getAppId(context,7,target,1);
            }else if(!TextUtils.isEmpty(interstitialPosId)){
                return ADShow.getInstance().getAppId(context,1,target,1);
            }
            return "";
        }else {
            return ADShow.getInstance().getAppId(context,1,target,1);
        }
    }

    /**
     * Looks up type 11 once and caches it; an empty result is logged and looked up again on the
     * next call.
     */
    private String getExpressPosId(Context context){
        if(TextUtils.isEmpty(expressPosId)){
            expressPosId=ADShow.getInstance().getPOSID(context,11,target,1);
            if(TextUtils.isEmpty(expressPosId)){
                NSLog.i("ad","插屏ID空 1->11-> null");
            }
        }
        return expressPosId;
    }

    /**
     * Same caching as getExpressPosId, for type 12; loadUnifiedOrFallback relies on an empty
     * result to skip the self-rendered source.
     */
    private String getUnifiedPosId(Context context){
        if(TextUtils.isEmpty(unifiedPosId)){
            unifiedPosId=ADShow.getInstance().getPOSID(context,12,target,1);
            if(TextUtils.isEmpty(unifiedPosId)){
                NSLog.i("ad","插屏ID空 1->12-> null");
            }
        }
        return unifiedPosId;
    }
}
