/*
 * Shows a banner ad inside an activity, preferring a self-rendered native ad and falling back to
 * the SDK's unified banner view. Each constructor resolves a container and a height, then
 * setupBanner picks the path: with a native slot id it calls loadNativeAd, otherwise
 * loadFallbackBanner, which posts loadAd. The native path builds an AdNativeBanner from the first
 * usable ad and schedules refreshTask, which checks on a worker thread whether the app is in view
 * and, through handler messages, either reloads or reschedules. The unified path leaves refreshing
 * to the view itself through setRefresh. The shared fields nativeLoading and firstAttempt decide
 * which path loadAd, setVisible and the error callbacks take, and the styling setters store values
 * and apply them to the current view.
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
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class BannerAd extends ABanner {

    /**
     * Banner slot id for type 0, fetched by getBannerPosId and cached; while the lookup returns
     * nothing it stays empty and is queried again on each call.
     */
    private String bannerPosId = "";
    /**
     * Native slot id for type 10, cached the same way by getNativePosId.
     */
    private String nativePosId = "";

    /**
     * Native ad loader created by loadNativeAd; refreshTask and handler message 1 reuse it to
     * fetch again, and refreshTask does nothing while it is null.
     */
    private NativeAD nativeAd;
    /**
     * The ad item currently rendered, chosen in onADLoaded as the first item whose pattern type is
     * not 2.
     */
    private NativeADDataRef nativeAdData = null;

    /**
     * Passed to every nativeAd.loadAD call.
     */
    private int adCount = 1; // 拉取广告的个数
    /**
     * True while the native path is active. loadAd uses it to choose between refetching native ads
     * and building a unified banner, and setVisible uses it to pick slot type 10 or 0 for the
     * exposure report; loadFallbackBanner clears it.
     */
    private boolean nativeLoading = false;
    /**
     * True until the first result of a load cycle arrives, and loadAd sets it back to true. While
     * true, native failures fall back to the unified banner and a unified onNoAD reaches the
     * listener; afterwards failures are only retried or logged.
     */
    private boolean firstAttempt = true;

    /**
     * Keeps instances from being made without the arguments the public constructors need.
     */
    private BannerAd(){
    }

    /**
     * Uses an existing view found by bannerId as the container. The height defaults to 50 dp in
     * pixels and is replaced by the container's layout height only when that is positive, so
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep the default. A null lookup result is caught
     * later by checkPreconditions, which also calls listener.onError.
     */
    public BannerAd(Activity activity, int bannerId, boolean autoShow,
                    String passBack, ADListener listener) throws Exception {
        // Instance field initializers have already run before this body, so handler and
        // refreshTask exist here; a failure is only logged and construction continues.
        try {
            clearBanner(); // 开始加载广告前把上一个广告移除掉
        }catch (Exception e){
            NSLog.e("ad","initBanner.destory", e);
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = passBack;

        defaultHeight = DeUtil.dip2px(this.activity, 50f);
        if(activity!=null) {
            try {
                // The cast throws if the id names a view that is not a ViewGroup, which the catch
                // turns into an init failure.
                this.bannerContainer = (ViewGroup) activity.findViewById(bannerId);
                if(bannerContainer!=null) {
                    int height = bannerContainer.getLayoutParams().height ;
                    if(height>0) defaultHeight = height;
                }
            }catch (Exception e){
                NSLog.e("ad","initBanner", e);
                this.bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        // Throws if the activity is not usable or no container was found.
        setupBanner(this.bannerContainer);

    }

    /**
     * Creates its own FrameLayout and adds it over the activity content with addContentView,
     * pinned to the top or bottom edge with the margin on that edge; any position other than TOP
     * is treated as bottom. Here the frame is always 50 dp high.
     */
    public BannerAd(Activity activity, BannerPosition position, int margin, boolean autoShow,
                    String passBack, ADListener listener) throws Exception {
        try {
            clearBanner(); // 开始加载广告前把上一个广告移除掉
        }catch (Exception e){
            NSLog.e("ad","initBanner.destory", e);
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = passBack;

        defaultHeight = DeUtil.dip2px(this.activity, 50f);
        if(activity!=null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                lp.topMargin = margin;
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                lp.bottomMargin = margin;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, lp);
            // Marks that the container was added by this object rather than supplied by the
            // caller.
            isWindow = true;
        }

        setupBanner(this.bannerContainer);
    }

    /**
     * Uses the caller's ViewGroup directly; it must already have layout params, since their height
     * is read below.
     */
    public BannerAd(Activity activity, ViewGroup container, boolean autoShow,
                    String passBack, ADListener listener) throws Exception {
        try {
            clearBanner(); // 开始加载广告前把上一个广告移除掉
        }catch (Exception e){
           e.printStackTrace();
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = container;
        this.target = passBack;
        this.listener = listener;

        defaultHeight = DeUtil.dip2px(this.activity, 50f);
        if(this.bannerContainer!=null) {
            int height = this.bannerContainer.getLayoutParams().height ;
            if(height>0) defaultHeight = height;
        }
        setupBanner(container);
    }

    /**
     * Decides the load path once per construction: an empty native slot id means only the unified
     * banner is used.
     */
    private void setupBanner(ViewGroup container) throws Exception{

        // isReport gates every ReportUtil call in this class.
        this.isReport = ADShow.isRt(activity);

        String nativePosId = getNativePosId(this.activity);
        // 原生自渲染
        // 没有配置原生自渲染广告位时取原生banner广告
        if(null==nativePosId || nativePosId.length()<=0){
            // 取原生banner
            loadFallbackBanner();
        }else{
            // 取原生自渲染 返回失败找原生banner广告
            loadNativeAd(nativePosId);
        }
    }

    /**
     * Switches to the unified banner path. The container is hidden first when autoShow is false,
     * and loadAd is posted on the container with a 100 ms delay, so it runs on the UI thread after
     * this call returns. Any failure clears the current view and is rethrown.
     */
    private void loadFallbackBanner() throws Exception{
        nativeLoading = false;//置为false
        // Must pass before bannerContainer is touched below; otherwise it notifies the listener
        // and throws.
        checkPreconditions();
        try{
            // 重新加载取banner
            if(null!=handler) handler.removeCallbacks(refreshTask);
            if(!autoShow) setVisible(false);
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            },100);
        }catch (Exception e){
            NSLog.e("ad","init", e);
            if(null!=bannerView) clearBanner();
            throw  new Exception("初始化失败");
        }
    }

    /**
     * Starts the native path. nativeLoading is set before the check so later loadAd calls refetch
     * native ads, and the app id lookup uses type 10, the same slot type as posId.
     */
    private void loadNativeAd(String posId) throws Exception{

        // 加载前先检测父容器是否(视图未移除)可用
        nativeLoading = true;//置为true
        checkPreconditions();

        // 实例化NativeAD
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity,10, target,1),posId,
                new NativeAD.NativeAdListener() {

                    @Override
                    public void onADLoaded(List<NativeADDataRef> nativeADDataRefs) {
                        // An empty result keeps the native path and retries through refreshTask
                        // after 30 seconds, without touching firstAttempt.
                        if (null == nativeADDataRefs || nativeADDataRefs.size() == 0) {
                            // 没有广告数据，30秒后重试
                            try {
                                handler.removeCallbacks(refreshTask);
                                handler.postDelayed(refreshTask,30000);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            return;
                        }
                        // A non-empty response ends the first attempt, so later native errors
                        // retry instead of falling back.
                        firstAttempt = false;
                        // 判断一下广告类型
                        int count = nativeADDataRefs.size();
                        // Items with pattern type 2 are skipped; for example with types [2, 1] the
                        // second item is used.
                        for (int i=0; i<count; i++) {
                            // 遍历广告数据, 找到一条 adPatternType 不为2的广告数据
                            if (nativeADDataRefs.get(i).getAdPatternType() != 2) {
                                nativeAdData = nativeADDataRefs.get(i);
                                break;
                            }
                        }

                        // When every item has type 2 and nothing was kept from before, a new fetch
                        // starts at once.
                        if (nativeAdData == null) {
                            try {
                                handler.removeCallbacks(refreshTask);
                                nativeAd.loadAD(adCount);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            return;
                        }

                        if (isReport) {
                            ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
                        }
                        // Old views are removed only once a usable item is in hand, so the
                        // previous banner stays up during failed fetches.
                        if(null!=bannerContainer)
                            bannerContainer.removeAllViews();
                        List<String> picPaths = new ArrayList<String>();

                        // Only one image source is used, in this order: icon, single image, then
                        // the image list.
                        if(!TsUtil.isEmpty(nativeAdData.getIconUrl())){
                            picPaths.add(nativeAdData.getIconUrl());
                        }else if(!TsUtil.isEmpty(nativeAdData.getImgUrl())){
                            picPaths.add(nativeAdData.getImgUrl());
                        }else{
                            picPaths.addAll(nativeAdData.getImgList());
                        }
                        // A fresh view is built for each load and sized to defaultHeight.
                        AdNativeBanner banner = new AdNativeBanner(activity);
                        banner.setHeight(defaultHeight);
                        banner.setImages(picPaths);
                        banner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        banner.setTitle(nativeAdData.getTitle());
                        banner.setText(nativeAdData.getDesc());

                        banner.setTitleFontSize(titleFontSize);//标题字体尺寸
                        banner.setSubtitleFontSize(subtitleFontSize);//子标题字体尺寸
                        banner.setTitleColor(titleColor);//标题字体颜色
                        banner.setSubtitleColor(subtitleColor); //子标题字体颜色

                        // showClose may already have been set from the slot config by
                        // getNativePosId.
                        banner.buttonView.setVisibility(showClose?View.VISIBLE:View.GONE);
                        banner.buttonView.setOnClickListener(new CloseClickListener(banner,nativeAdData));

                        try {
                            // The default background image is looked up by name; a missing
                            // resource only skips the image.
                            int drawableId = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);
                            banner.bigView.setScaleType( ImageView.ScaleType.FIT_XY);
                            banner.setBigImage(drawableId);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Exposure is reported to the SDK as soon as the view is built, before it
                        // is attached or shown.
                        nativeAdData.onExposured(banner);

                        // Clicks anywhere on the banner go through NativeClickListener; the close
                        // button has its own listener.
                        banner.setOnClickListener(new NativeClickListener(nativeAdData));
                        bannerView = banner;
                        try{
                            // An unparsable colour string leaves the view's background unchanged.
                            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                        }catch (Exception e){}
                        bannerContainer.addView(bannerView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,defaultHeight));

                        // 按刷新间隔定时重新加载
                        handler.removeCallbacks(refreshTask);
                        // Refresh is in seconds; for example 45 schedules refreshTask after 45000
                        // ms, and 0 disables timed reloads.
                        if(refresh>0)   handler.postDelayed(refreshTask,(refresh*1000));
                        if (listener != null && null != activity) {
                            listener.onSuccess();
                        }
                        if (autoShow) {
                            setVisible(true);
                        }
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // Any pending refresh is cancelled before choosing between fallback and
                        // retry.
                        handler.removeCallbacks(refreshTask);
                        NSLog.i("ad","原生自渲染onNoAD:"+adError.getErrorCode()+";"+adError.getErrorMsg());
                        // 取原生banner
                        try {
                            // The first failure of a cycle switches to the unified banner; later
                            // failures keep the native path and retry in 30 seconds.
                            if(firstAttempt) {
                                NSLog.i("ad","没有原生自渲染，取原生banner");
                                loadFallbackBanner();
                            }else{
                                handler.postDelayed(refreshTask,30000);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Reported after the fallback has started, still with the native slot id.
                        if(isReport){
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity),adError.getErrorMsg());
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef ad) {
                    }

                    @Override
                    public void onADError(NativeADDataRef ad, AdError error) {
                        handler.removeCallbacks(refreshTask);
                        if(isReport){
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), error.getErrorMsg());
                        }
                        // 根据情况是否取原生
                        int errorCode = error.getErrorCode();
                        // For these five codes the first attempt falls back and later attempts
                        // retry: after 1800 seconds for 5005, 60 for 5009 and 30 for the rest.
                        // Every other code falls back at once, whatever firstAttempt holds.
                        if(errorCode == 5005 || errorCode == 5004
                            || errorCode == 5009 || errorCode == 3001 || errorCode == 3003){

                            if(firstAttempt) {
                                // 取原生banner
                                try {
                                    NSLog.i("ad", "没有原生自渲染，取原生banner");
                                    loadFallbackBanner();
                                } catch (Exception e) {
                                    // If even the fallback cannot start, the listener gets the
                                    // original native error.
                                    e.printStackTrace();
                                    if (null != listener && null != activity)
                                        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                                }
                            }else{
                                // 其他情况，根据情况重试
                                int time = 30;
                                if(errorCode == 5005){
                                    time = 60 * 30;
                                }else if(errorCode == 5009){
                                    time = 60;
                                }
                                // Example: for 5009 the task is posted after 60 * 1000 = 60000 ms.
                                handler.postDelayed(refreshTask,(time*1000));
                            }

                        }else{
                            try {
                                NSLog.i("ad","没有原生自渲染，取原生banner");
                                loadFallbackBanner();
                            }catch (Exception e){
                                e.printStackTrace();
                                if (null != listener && null != activity)
                                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                            }
                        }
                    }

                });

        if(nativeAd == null){
            loadFallbackBanner();
        }else {
            // The request report comes before the fetch; results arrive through the listener
            // above.
            if(isReport){
                ReportUtil.reportRequest(activity, 1, 10, getNativePosId(this.activity));
            }
            nativeAd.loadAD(adCount);
        }

    }

    /**
     * Clamps the interval in seconds: any non-zero value below 30, negatives included, becomes 30,
     * anything above 120 becomes 120, and 0 stays 0 (off). Examples: 10 gives 30, 200 gives 120,
     * 45 stays 45. A unified banner gets the value directly; for a native banner refreshTask is
     * rescheduled.
     */
    public void setRefresh(int refresh) {
        this.refresh = refresh;
        if(this.refresh <30 && this.refresh!=0) this.refresh =30;
        if(this.refresh >120) this.refresh =120;
        if(null!=bannerView){
            if(bannerView instanceof UnifiedBannerView) {
                ((UnifiedBannerView) bannerView).setRefresh(this.refresh);
            }else{
                handler.removeCallbacks(refreshTask);
                if(this.refresh>0)   handler.postDelayed(refreshTask,(this.refresh*1000));
            }
        }
    }

    /**
     * Applies only to the native banner's close button and leaves a unified view as it is; the
     * stored value is used by the next native render.
     */
    public void setShowClose(boolean showClose){
        this.showClose = showClose;
        if(null!=bannerView){
            try {
                if (!(bannerView instanceof UnifiedBannerView)) {
                    { //原生banner
                        ((AdNativeBanner)bannerView).buttonView.setVisibility(showClose? View.VISIBLE: View.GONE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                NSLog.e("ad","banner setShowClose:",e);
            }
        }
    }

    /**
     * Reloads on the current path and resets firstAttempt, so the next failure may trigger the
     * fallback again. On the unified path the old view is stopped and destroyed and a new
     * UnifiedBannerView is created and added each time; on the native path the existing loader
     * fetches again, or nothing happens if there is none.
     */
    public void loadAd() {
        if(handler!=null) handler.removeCallbacks(refreshTask);
        firstAttempt = true;
        if(!nativeLoading){
            if (null != bannerView && bannerView instanceof UnifiedBannerView) {
                UnifiedBannerView unifiedBanner = (UnifiedBannerView) bannerView;
                // The old view's own refresh is stopped before it is destroyed, as in clearBanner.
                unifiedBanner.setRefresh(0);
                unifiedBanner.destroy();
            }
            // bannerContainer must be non-null here; loadFallbackBanner checks that before posting
            // this call.
            if(bannerContainer.getChildCount() > 0){
                bannerContainer.removeAllViews();
            }
            String posId = getBannerPosId(activity);
            if(TsUtil.isEmpty(posId)) posId = "11111111";//无效兜底
            // The view gets the stored refresh interval and reloads itself, so refreshTask is not
            // used on this path.
            bannerView = new UnifiedBannerView( activity,  ADShow.getInstance().getAppId(activity,0, target,1),  posId, new BannerListener());
            ((UnifiedBannerView)bannerView).setRefresh(refresh);
            bannerContainer.addView(bannerView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,defaultHeight));
            try{
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch (Exception e){}
            if(isReport) {
                // Reported with the id actually passed to the view.
                ReportUtil.reportRequest(activity, 1, 0, posId);
            }
            ((UnifiedBannerView)bannerView).loadAD();
        }else{
            if(nativeAd != null ) {
                if(isReport) {
                    ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
                }
                nativeAd.loadAD(this.adCount);
            }
        }
    }

    /**
     * Public wrapper that logs clearBanner failures instead of propagating them; the container
     * itself stays in place.
     */
    public void removeBanner(){
        try{
            clearBanner();
        }catch (Exception e){
            NSLog.e("ad","remove banner", e);
        }
    }

    /**
     * Stores the flag, reports an exposure on every call with true, and shows or hides the
     * container. The slot type in the report follows nativeLoading: 10 for native, 0 for the
     * unified banner.
     */
    public void setVisible(boolean autoShow) {
        this.autoShow = autoShow;
        if(isReport && autoShow){
            if(nativeLoading){
                ReportUtil.reportExposured(activity, 1, 10,getNativePosId(activity));
            }else{
                ReportUtil.reportExposured(activity, 1, 0,getBannerPosId(activity));
            }
        }
        if(null!=bannerContainer) bannerContainer.setVisibility(autoShow?View.VISIBLE:View.GONE);
    }

    /**
     * An empty colour means fully transparent; the value is also kept for views built later.
     */
    public void setBackgroupColor(String bgColor){
        defaultBgColor  = TsUtil.isEmpty(bgColor)?"#00000000":bgColor;
        if(null!=bannerView){
            try{
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch (Exception e){}
        }
    }

    /**
     * Each style setter stores its value for later native renders and applies it now only when the
     * current view is an AdNativeBanner.
     */
    public void setTitleFontSize(float titleFontSize){
        this.titleFontSize = titleFontSize;
        if(null!=bannerView ){
            if(bannerView instanceof AdNativeBanner){
                ((AdNativeBanner)bannerView).setTitleFontSize(titleFontSize);
            }
        }
    }


    public void setTitleColor(String colorStr){
        titleColor = colorStr;
        if(null!=bannerView ){
            if(bannerView instanceof AdNativeBanner){
                ((AdNativeBanner)bannerView).setTitleColor(colorStr);
            }
        }
    }

    public void setSubtitleFontSize(float fontSize){
        subtitleFontSize = fontSize;
        if(null!=bannerView ){
            if(bannerView instanceof AdNativeBanner){
                ((AdNativeBanner)bannerView).setSubtitleFontSize(fontSize);
            }
        }
    }


    public void setSubtitleColor(String colorStr){
        subtitleColor = colorStr;
        if(null!=bannerView ){
            if(bannerView instanceof AdNativeBanner){
                ((AdNativeBanner)bannerView).setSubtitleColor(colorStr);
            }
        }
    }


    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object. Its messages come from refreshTask's worker thread: 0 for background, -1
     * for a failed check, 1 for foreground.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case -1:
                {
                    // On background or a failed check, only the native path is rescheduled, since
                    // a unified view refreshes itself; nothing is loaded now.
                    if(null==bannerView || !(bannerView instanceof UnifiedBannerView)){
                        try{
                            handler.removeCallbacks(refreshTask);
                            if(refresh>0)   handler.postDelayed(refreshTask,(refresh*1000));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                    break;
                case 1:
                    // In the foreground, fetches again on the handler's thread if the activity is
                    // still valid.
                    if(null!=nativeAd && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadAD(adCount);
                    }
                    break;


            }
        }

        ;
    };


    /**
     * Runs on the handler's thread. It does nothing when the activity is missing or finishing,
     * when it is destroyed on API 17 and up, or when there is no native loader, and then no
     * further refresh is scheduled.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            boolean invalid = false;
            if (null == activity || activity.isFinishing()) invalid = true;
            // isDestroyed exists only from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !invalid) {
                if (activity.isDestroyed()) invalid = true;
            }
            if (nativeAd != null && !invalid) {
                // The process list query runs on a new thread, and its answer is posted back to
                // handler as a message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ActivityManager am = (ActivityManager) BannerAd.this.activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo in : info) {
                                // Only the entry whose process name equals the package name is
                                // checked; if none matches, no message is sent and the refresh
                                // chain stops.
                                if (in.processName.equals(BannerAd.this.activity.getPackageName())) {
                                    // Foreground or visible importance counts as in view; anything
                                    // else posts 0, so the reload waits another interval.
                                    if (in.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                                            in.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(0);
                                        Log.e("========", "BACKGROUND");
                                    }else {
                                        handler.sendEmptyMessage(1);
                                        Log.e("========", "FOREGROUND");
                                    }
                                    break;
                                }
                            }
                        }catch (Exception e){
                            // Any failure here, a null process list included, posts -1, which is
                            // handled like background.
                            handler.sendEmptyMessage(-1);
                            Log.e("========", ""+e);
                        }
                    }
                }).start();
            }
        }
    };



    /**
     * Looked up with type 0 and cached. A found id also sets showClose from the slot queried with
     * type 10, the same slot getNativePosId reads.
     */
    private String getBannerPosId(Context context) {
        if(TextUtils.isEmpty(bannerPosId)){
            bannerPosId = ADShow.getInstance().getPOSID(context,0, target,1);
            if(TextUtils.isEmpty(bannerPosId)){
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            }else{
                // 根据广告位配置决定是否显示关闭按钮
                AdSlot2 slot2 = ADShow.getInstance().getSlot(context,10, target,1);
                if(null!=slot2){
                    this.showClose = slot2.getShowClose()==1;
                }
            }
        }
        return bannerPosId;
    }

    /**
     * Cached like getBannerPosId; an empty result is logged at info level and looked up again on
     * the next call. A found id sets showClose when the slot's close flag is 1.
     */
    private String getNativePosId(Context context) {
        if(TextUtils.isEmpty(nativePosId)){
            nativePosId = ADShow.getInstance().getPOSID(context,10, target,1);
            if(TextUtils.isEmpty(nativePosId)){
                NSLog.i("ad", "广告条ID空 1->10-> null");
            }else{
                // 根据广告位配置决定是否显示关闭按钮
                AdSlot2 slot2 = ADShow.getInstance().getSlot(context,10, target,1);
                if(null!=slot2){
                    showClose = slot2.getShowClose()==1;
                }
            }
        }
        return nativePosId;
    }

    /**
     * Cancels pending refreshes, stops and destroys a unified view, and empties the container; a
     * native view is only removed, and bannerView keeps its reference in both cases.
     */
    private void clearBanner() {
        // 开始加载广告前把上一个广告移除掉
        if(null!=handler)
            handler.removeCallbacks(refreshTask);
        if(null!=bannerView && bannerView instanceof UnifiedBannerView){
            UnifiedBannerView unifiedBanner = (UnifiedBannerView) bannerView;
            unifiedBanner.setRefresh(0);
            unifiedBanner.destroy();
        }
        if(null!=bannerContainer) bannerContainer.removeAllViews();    // 开始加载广告前把上一个广告移除掉
    }

    /**
     * Both failures notify the listener before throwing, so callers that catch the exception need
     * not report it again; the activity is checked first.
     */
    private void checkPreconditions() throws Exception {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad","adbanner.precondition",e);
            throw e;
        }

        if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            NSLog.e("ad","adbanner.precondition",e);
            throw e;
        }
    }

    /**
     * Reports the click for slot type 10, then forwards it to the ad item.
     */
    class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef      adData;

        private NativeClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View view) {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
            }
            if (null != adData) adData.onClicked(view);
        }
    }

    /**
     * Notifies the listener first, then clears the banner; if either step throws, clearing is
     * tried once more.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeADDataRef      adData;

        private CloseClickListener(ViewGroup container,NativeADDataRef adData) {
            this.container = container;
            this.adData = adData;
        }

        @Override
        public void onClick(View view) {
            try {
                if (null != listener) {
                    listener.onClose();
                }
                clearBanner();
            }catch (Exception e){
                NSLog.e("ad","adnativecustombanner.closedClick", e);
                try{
                    clearBanner();
                }catch (Exception ee ){
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks for the unified banner view created in loadAd.
     */
    private final class BannerListener implements UnifiedBannerADListener {

        @Override
        public void onNoAD(AdError error) {
            // Only the first no-ad of a cycle reaches the listener; failures from the view's own
            // later refreshes are only reported and logged.
            if (listener != null && firstAttempt) {
            	firstAttempt = false;
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            if(isReport){
                ReportUtil.reportRequestError(activity, 1, 0, getBannerPosId(activity),error.getErrorMsg());
            }
            NSLog.e("ad","adbanner.onNoAD",new Exception(error.getErrorCode()+","+error.getErrorMsg()));
        }

        @Override
        public void onADReceive() {
            // Success ends the first attempt, so later no-ad results are not passed on.
            firstAttempt = false;
            if(isReport){
                ReportUtil.reportRequestSucc(activity, 1, 0, getBannerPosId(activity));
            }
            // Success and auto show both need a listener; without one the container's visibility
            // is left as it is.
            if (listener != null && null != bannerView) {
                listener.onSuccess();
                if(autoShow)
                    setVisible(true);
            }
        }

        @Override
        public void onADExposure() {
        }

        /**
         * The close event is forwarded, but the view and container are not cleared here.
         */
        @Override
        public void onADClosed() {
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override
        public void onADClicked() {
            if(isReport){
                ReportUtil.reportClick(activity, 1, 0, getBannerPosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADOpenOverlay() {
        }

        @Override
        public void onADCloseOverlay() {
        }
    }
}
