/*
 * Shows a banner ad inside a container view, trying a self-rendered native ad first and falling
 * back to the ad SDK's unified banner view. Each constructor sets up the activity, listener and
 * container, then calls setupBanner. setupBanner calls loadNativeAd when a native position id
 * exists and loadFallbackBanner otherwise; loadFallbackBanner then posts loadAd. A native ad is
 * drawn into an AdNativeBanner and reloaded by refreshTask, which checks on a worker thread
 * whether the app is in front and messages the handler to reload or reschedule, while the unified
 * banner refreshes itself through setRefresh. The fields bannerView, nativeLoading, firstAttempt
 * and refresh are shared by all paths and decide what the setters, reports and clearBanner act on.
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
import com.calvoria.ad.AdSlot2;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class BannerAd extends ABanner{
    /**
     * Native ad loader created in loadNativeAd; while it is null, refreshTask and handler message
     * 1 do nothing.
     */
    private NativeAD nativeAd;
    /**
     * Lazily cached position ids: bannerPosId for the unified banner (getNativePosId) and
     * nativePosId for the native ad (getNativePosId2). An empty value is looked up again on the
     * next call.
     */
    private String bannerPosId = "", nativePosId = "";
    /**
     * Ad chosen in onADLoaded: the first entry whose pattern type is not 2.
     */
    private NativeADDataRef nativeAdData = null;
    /**
     * Number of ads asked for on each native loadAD call.
     */
    private int adCount = 1;
    /**
     * nativeLoading is set by loadNativeAd and cleared by loadFallbackBanner, and it picks the
     * path for loadAd and setVisible. firstAttempt stays true until an ad arrives. On the native
     * path, a failure while it is true switches to the fallback banner, and later failures retry
     * after a delay.
     */
    private boolean nativeLoading = false, firstAttempt = true;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds this
     * object; refreshTask's worker thread reports back here. Message what 1 means the app is in
     * front, 0 means it is not, and -1 means the check failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                case -1:
                    // Only the native path is rescheduled here, because a UnifiedBannerView runs
                    // its own refresh timer.
                    if(bannerView == null || !(bannerView instanceof UnifiedBannerView)){
                        try{
                            handler.removeCallbacks(refreshTask);
                            // refresh is in seconds, for example 45 posts refreshTask after 45000
                            // ms; 0 stops the cycle.
                            if(refresh > 0 ){
                                handler.postDelayed(refreshTask, refresh * 1000);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    // Reloads only while the activity is valid; onADLoaded then replaces the shown
                    // view.
                    if(nativeAd != null && TsUtil.isValidActivity(activity)){
                        nativeAd.loadAD(adCount);
                    }
                    break;
            }
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override public void run()
        {
            // isDestroyed is checked only from API 17, where that method first exists.
            boolean isDestroy = activity == null || activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
            // Acts only on the native path and for a live activity; otherwise the refresh chain
            // ends here.
            if(nativeAd != null && !isDestroy){
                //判断在前后台
                new Thread(new Runnable() {
                    @Override public void run() {
                        try{
                            // A null process list throws inside the try and ends up as message -1.
                            // If the package is not in the list, no message is sent and refreshing
                            // stops.
                            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                            for(ActivityManager.RunningAppProcessInfo apinfo : list) {
                                if(apinfo.processName.equals(activity.getPackageName())) {
                                    // Both foreground and visible importance count as in front and
                                    // trigger a reload; any other importance just reschedules.
                                    boolean kinda = apinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                            apinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                                    if(kinda)
                                    {
                                        handler.sendEmptyMessage(1);
                                        Log.e("========", "FOREGROUND");
                                    }
                                    else
                                    {
                                        handler.sendEmptyMessage(0);
                                        Log.e("========", "BACKGROUND");
                                    }
                                    break;
                                }
                            }
                        }catch(Exception e){
                            handler.sendEmptyMessage(-1);
                            Log.e("========", ""+e);
                        }
                    }
                }).start();
            }
        }
    };

    private BannerAd(){
    }

    /**
     * Builds a new container frame as wide as the window and defaultHeight tall (50 dp in pixels),
     * anchored to the top or bottom with the given margin and added over the activity content. On
     * a new object clearBanner only cancels refreshTask, since no views exist yet.
     */
    public BannerAd(Activity activity, BannerPosition position, int margin, boolean showNow, String cdn, ADListener listener){
        try{
            clearBanner();
        }catch(Exception e){
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = showNow;
        this.listener = listener;
        this.target = cdn;
        this.defaultHeight = DeUtil.dip2px(activity, 50);
        if(this.activity != null){
            FrameLayout.LayoutParams params = null;
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if(position == BannerPosition.TOP){
                params.topMargin = margin;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }else{
                params.bottomMargin = margin;
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, params);
            isWindow = true;
        }
        setupBanner(bannerContainer);
    }

    /**
     * Uses a ViewGroup from the activity's layout by id. If the lookup or the cast fails (for
     * example the id names a plain View), it throws a checked Exception. A null lookup result is
     * not caught here; it is reported later by checkPreconditions.
     */
    public BannerAd(Activity activity, int viewId, boolean showNow, String cdn, ADListener listener) throws Exception {
        try{
            clearBanner();
        }catch(Exception e){
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = showNow;
        this.listener = listener;
        this.target = cdn;
        this.defaultHeight = DeUtil.dip2px(activity, 50);
        if(this.activity != null){
            try{
                bannerContainer = (ViewGroup)this.activity.findViewById(viewId);
                if(bannerContainer != null){
                    /*尝试获取当前广告容器高度*/
                    int height = bannerContainer.getLayoutParams().height;
                    if(height > 0){
                        defaultHeight = height;
                    }
                }
            }catch(Exception e){
                NSLog.e("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("\u521d\u59cb\u5316\u5931\u8d25,\u5e7f\u544a\u5bb9\u5668\u672a\u627e\u5230");
            }
        }
        setupBanner(bannerContainer);
    }

    /**
     * Uses a panel supplied by the caller. A non-null panel must already have layout params,
     * because its height is read from them. A null panel gets past this constructor and is
     * rejected by checkPreconditions when the load starts.
     */
    public BannerAd(Activity activity, ViewGroup panel, boolean showNow, String cdn, ADListener listener){
        try{
            clearBanner();
        }catch(Exception e){
            e.printStackTrace();
        }
        this.activity = activity;
        this.autoShow = showNow;
        this.bannerContainer = panel;
        this.target = cdn;
        this.listener = listener;
        this.defaultHeight = DeUtil.dip2px(activity, 50);
        if(bannerContainer != null){
            /*尝试获取当前广告容器高度*/
            int height = bannerContainer.getLayoutParams().height;
            if(height > 0){
                defaultHeight = height;
            }
        }
        setupBanner(panel);
    }

    /**
     * Id for the unified banner, looked up with slot type 0. The close flag, however, is read from
     * the type-10 slot, the same as in getNativePosId2. An empty result is logged as an error and
     * not cached, so each call asks again.
     */
    private String getNativePosId(Context context){
        if(TextUtils.isEmpty(bannerPosId)){
            bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
            if(TextUtils.isEmpty(bannerPosId)){
                NSLog.e("ad", "\u5e7f\u544a\u6761ID\u7a7a", new Exception("1->0-> null"));
            }else{
                AdSlot2 idslot = ADShow.getInstance().getSlot(context, 10, target, 1);
                /*是否显示关闭按钮*/
                if(idslot != null){
                    showClose = idslot.getCloseFlag() == 1;
                }
            }
        }
        return bannerPosId;
    }

    /**
     * Id for the native ad, looked up with slot type 10. Whichever of the two id methods last
     * fetches a non-empty id sets showClose to true exactly when the slot's close flag equals 1.
     */
    private String getNativePosId2(Context context){
        if(TextUtils.isEmpty(nativePosId)){
            nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
            if(TextUtils.isEmpty(nativePosId)){
                NSLog.i("ad", "\u5e7f\u544a\u6761ID\u7a7a 1->10-> null");
            }else{
                AdSlot2 idslot = ADShow.getInstance().getSlot(context, 10, target, 1);
                /*是否显示关闭按钮*/
                if(idslot != null){
                    showClose = idslot.getCloseFlag() == 1;
                }
            }
        }

        return nativePosId;
    }

    /**
     * Called once by each constructor. It reads the reporting flag first, because every later
     * request, success and error report depends on isReport.
     */
    private void setupBanner(ViewGroup panel) {
        this.isReport = ADShow.isRt(activity);
        String nativeId = getNativePosId2(activity);
        if(nativeId == null || nativeId.length() <= 0)
        {
            loadFallbackBanner();
        }
        else
        {
            loadNativeAd(nativeId);
        }
    }

    /**
     * Marks the native path and checks the activity and container first; a failure throws
     * unchecked out of the constructor. The app id and the position id both come from slot type
     * 10.
     */
    private void loadNativeAd(String posId){
        nativeLoading = true;
        checkPreconditions();
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId,
                new NativeAD.NativeAdListener() {// 回调监听器
                    @Override
                    public void onADError(NativeADDataRef adDataRef, AdError error) {
                        // Cancels any pending refresh so that at most one retry is queued after
                        // the error.
                        handler.removeCallbacks(refreshTask);
                        if(isReport){ ReportUtil.reportRequestError(activity, 1, 10, getNativePosId2(activity), error.getErrorMsg()); }
                        int code = error.getErrorCode();
                        // For these codes, a failure before any ad arrived falls back to the
                        // unified banner. Otherwise it retries with a delay chosen by code: 5005
                        // waits 1800 s, 5009 waits 60 s and the rest wait 30 s, so code 3001 after
                        // a success retries in 30000 ms.
                        if(code == 5005 || code == 5004 || code == 5009 || code == 3001 || code == 3003){
                            try{
                                if(firstAttempt){
                                    NSLog.i("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6\u539f\u751fbanner");
                                    loadFallbackBanner();
                                }else{
                                    int sec = 30;
                                    if(code == 5005){
                                        sec = 30 * 60;
                                    }else if(code == 5009){
                                        sec = 60;
                                    }
                                    handler.postDelayed(refreshTask, sec * 1000);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                /*告诉前端没有广告*/
                                if(listener != null && activity != null){
                                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                                }
                            }
                        }else{
                            // Any other error code switches to the fallback banner whatever
                            // firstAttempt holds.
                            NSLog.i("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6\u539f\u751fbanner");
                            try{
                                loadFallbackBanner();
                            }catch(Exception e){
                                e.printStackTrace();
                                /*告诉前端没有广告*/
                                if(listener != null && activity != null){
                                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef arg0) {
                    }

                    @Override
                    public void onNoAD(AdError error) {
                        handler.removeCallbacks(refreshTask);
                        NSLog.i("ad", "\u539f\u751f\u81ea\u6e32\u67d3onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
                        try{
                            // Same rule as onADError but with a fixed 30 s retry; the request
                            // error is reported after the retry is arranged.
                            if(firstAttempt){
                                NSLog.i("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6\u539f\u751fbanner");
                                loadFallbackBanner();
                            }else{
                                handler.postDelayed(refreshTask, 30 * 1000);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        if(isReport){
                            ReportUtil.reportRequestError(activity, 1, 10, getNativePosId2(activity), error.getErrorMsg());
                        }
                    }

                    @Override
                    public void onADLoaded(List<NativeADDataRef> adList) {
                        // An empty result leaves firstAttempt unchanged and retries in 30 s.
                        if(adList == null || adList.size() == 0){
                            try{
                                handler.removeCallbacks(refreshTask);
                                handler.postDelayed(refreshTask, 30 * 1000);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            // From now on native failures reschedule instead of falling back.
                            firstAttempt = false;
                            for(int i = 0; i < adList.size(); i++){
                                if(adList.get(i).getAdPatternType() == 2){
                                    continue;
                                }
                                nativeAdData = adList.get(i);
                                break;
                            }
                            // When no usable entry is found, the request is sent again at once,
                            // with no delay.
                            if(nativeAdData == null){
                                try{
                                    handler.removeCallbacks(refreshTask);
                                    nativeAd.loadAD(adCount);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                return;
                            }
                            if(isReport){
                                ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId2(activity));
                            }

                            // Removes the previous native view or banner before the new one is
                            // added.
                            if(bannerContainer != null){
                                bannerContainer.removeAllViews();
                            }

                            // 使用返回的广告数据进行UI的渲染
                            List<String> imgList = new ArrayList<String>();
                            // Image source in order of preference: the icon, else the main image,
                            // else the whole image list. With no icon but an image URL, only that
                            // URL is used.
                            if(!TsUtil.isEmpty(nativeAdData.getIconUrl())){
                                imgList.add(nativeAdData.getIconUrl());
                            }else
                            if(!TsUtil.isEmpty(nativeAdData.getImgUrl())){
                                imgList.add(nativeAdData.getImgUrl());
                            }else{
                                imgList.addAll(nativeAdData.getImgList());
                            }
                            AdNativeBanner banner = new AdNativeBanner(activity);
                            banner.setHeight(defaultHeight);
                            banner.setImages(imgList);
                            banner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                            banner.setTitle(nativeAdData.getTitle());
                            banner.setText(nativeAdData.getDesc());
                            banner.setTitleFontSize(titleFontSize);
                            banner.setSubtitleFontSize(subtitleFontSize);
                            banner.setTitleColor(titleColor);
                            banner.setSubtitleColor(subtitleColor);
                            // The close button follows showClose; clicking it runs
                            // CloseClickListener, which notifies the listener and empties the
                            // container.
                            banner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                            banner.buttonView.setOnClickListener(new CloseClickListener(banner, nativeAdData));
                            // The background drawable is looked up by the name in defaultBgImage;
                            // a failed lookup is ignored so the banner still shows.
                            try{
                                ResoureExchange reex = ResoureExchange.getInstance(activity);
                                int drawableId = reex.getDrawableId(defaultBgImage);
                                banner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
                                banner.setBigImage(drawableId);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Tells the SDK the ad was shown on this view; clicks are forwarded to
                            // the SDK through NativeClickListener.
                            nativeAdData.onExposured(banner);
                            banner.setOnClickListener(new NativeClickListener(nativeAdData));
                            bannerView = banner;
                            try{
                                // An unparsable color string throws in parseColor and is ignored.
                                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                            }catch(Exception e){ }
                            bannerContainer.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
                            // Restarts the refresh cycle only after a successful render, so
                            // failures follow their own retry delays.
                            handler.removeCallbacks(refreshTask);
                            if(refresh > 0){
                                handler.postDelayed(refreshTask, refresh * 1000);
                            }
                            /*告诉前端广告成功*/
                            if(listener != null && activity != null){
                                listener.onSuccess();
                            }
                            // setVisible also sends the exposure report when reporting is on.
                            if(autoShow){
                                setVisible(true);
                            }
                        }
                    }});

        // 加载广告数据

        if(nativeAd == null){
            loadFallbackBanner();
        }else{
            // Reports the request and asks for adCount ads; results arrive in the listener above.
            if(isReport){
                ReportUtil.reportRequest(activity, 1, 10, getNativePosId2(activity));
            }
            nativeAd.loadAD(adCount);
        }

    }

    /**
     * Switches to the unified banner path: it clears nativeLoading, checks preconditions, cancels
     * native refreshes and hides the container unless autoShow. loadAd then runs 100 ms later
     * through the container's message queue. Checked exceptions leave through sneakyThrow, so
     * callers need no throws clause.
     */
    private void loadFallbackBanner(){
        try{
            nativeLoading = false;
            checkPreconditions();
            try{
                if(handler != null){
                    handler.removeCallbacks(refreshTask);
                }
                if(!autoShow){
                    setVisible(false);
                }
                bannerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 100);
            }catch(Exception e){
                NSLog.e("ad", "init", e);
                if(bannerView != null){
                    clearBanner();
                }
                throw new Exception("\u521d\u59cb\u5316\u5931\u8d25");
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Public reload that resets firstAttempt. On the banner path it destroys the old
     * UnifiedBannerView (setRefresh(0) stops its timer), empties the container and builds and
     * loads a new banner. On the native path it only sends a new native request. It does not call
     * checkPreconditions, so bannerContainer must be non-null here.
     */
    @Override public void loadAd() {
        if(handler != null){
            handler.removeCallbacks(refreshTask);
        }
        firstAttempt = true;
        if(!nativeLoading){
            if(bannerView != null && bannerView instanceof UnifiedBannerView){
                ((UnifiedBannerView)bannerView).setRefresh(0);
                ((UnifiedBannerView)bannerView).destroy();
            }
            if(bannerContainer.getChildCount() > 0){
                bannerContainer.removeAllViews();
            }
            String bbPosId = getNativePosId(activity);
            if(TsUtil.isEmpty(bbPosId))
            {
                bbPosId = "11111111";
            }

            UnifiedBannerView banner = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target, 1),
                    bbPosId, new BannerListener());
            // Hands the clamped refresh to the SDK view, which runs the banner's own refresh
            // cycle.
            banner.setRefresh(refresh);
            bannerView = banner;
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            try{
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch(Exception e){ }
            /*开始报告*/
            if(isReport){ ReportUtil.reportRequest(activity, 1, 0, bbPosId); }
            banner.loadAD();
        }else{
            if(nativeAd != null){
                if(isReport){
                    ReportUtil.reportRequest(activity, 1, 10, getNativePosId2(activity));
                }
                nativeAd.loadAD(adCount);
            }
        }
    }

    @Override
    public void removeBanner(){
        try{
            clearBanner();
        }catch(Exception e){
            NSLog.e("ad", "remove banner", e);
        }
    }
    @Override
    public void setBackgroupColor(String color) {
        // An empty color becomes fully transparent. The value is kept for views created later, and
        // invalid strings are ignored.
        defaultBgColor = TsUtil.isEmpty(color) ? "#00000000" : color;
        if(bannerView != null){
            try{
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch(Exception e){ }
        }
    }

    @Override
    public void setRefresh(int time) {
        // Clamps the interval: 0 turns refresh off, any other value below 30 (negatives too)
        // becomes 30, and anything above 120 becomes 120. For example 10 becomes 30, -5 becomes 30
        // and 200 becomes 120.
        refresh = time;
        if(refresh < 30 && refresh != 0){
            refresh = 30;
        }
        if(refresh > 120){
            refresh = 120;
        }
        // The new interval goes to the unified banner, or else restarts refreshTask for the native
        // view.
        if(bannerView != null){
            if(bannerView instanceof UnifiedBannerView){
                ((UnifiedBannerView)bannerView).setRefresh(refresh);
            }else{
                handler.removeCallbacks(refreshTask);
                if(refresh > 0){
                    handler.postDelayed(refreshTask, refresh * 1000);
                }
            }
        }

    }

    @Override
    public void setShowClose(boolean isClose) {
        // Stored for the next native view, and applied to the current view only when it is not a
        // UnifiedBannerView; a failed cast is logged.
        showClose = isClose;
        View bv = bannerView;
        try{
            if(bv != null && !(bannerView instanceof UnifiedBannerView)){
                ((AdNativeBanner)bannerView).buttonView.setVisibility(isClose ? View.VISIBLE : View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
            NSLog.e("ad", "banner setShowClose:", e);
        }
    }

    @Override
    public void setSubtitleColor(String color) {
        // This and the three style setters below store the value for the next native render, and
        // apply it at once only to a current AdNativeBanner; the unified banner ignores them.
        subtitleColor = color;
        if(bannerView != null && bannerView instanceof AdNativeBanner){
            ((AdNativeBanner)bannerView).setSubtitleColor(color);
        }
    }

    @Override
    public void setSubtitleFontSize(float size) {
        subtitleFontSize = size;
        if(bannerView != null && bannerView instanceof AdNativeBanner){
            ((AdNativeBanner)bannerView).setSubtitleFontSize(size);
        }
    }

    @Override
    public void setTitleColor(String color) {
        titleColor = color;
        if(bannerView != null && bannerView instanceof AdNativeBanner){
            ((AdNativeBanner)bannerView).setTitleColor(color);
        }
    }

    @Override
    public void setTitleFontSize(float size) {
        titleFontSize = size;
        if(bannerView != null && bannerView instanceof AdNativeBanner){
            ((AdNativeBanner)bannerView).setTitleFontSize(size);
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Also records autoShow so later loads keep the choice. Each call with true sends an
        // exposure report against the id of the active path; hiding sends none.
        autoShow = isVisible;
        if(isReport && isVisible){
            if(nativeLoading){
                ReportUtil.reportExposured(activity,1,10,getNativePosId2(activity));
            }else{
                ReportUtil.reportExposured(activity,1,0,getNativePosId(activity));
            }
        }
        if(bannerContainer != null){
            bannerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the container and the bannerView reference, so the setters can still reach a removed
     * view afterwards.
     */
    private void clearBanner(){
        if(handler != null){
            handler.removeCallbacks(refreshTask);
        }
        if(bannerView != null && bannerView instanceof UnifiedBannerView){
            ((UnifiedBannerView)bannerView).setRefresh(0);
            ((UnifiedBannerView)bannerView).destroy();
        }
        if(bannerContainer != null){
            bannerContainer.removeAllViews();
        }
    }

    /*预置条件*/
    private void checkPreconditions(){
        // Needs a valid activity and a non-null container. On failure it notifies the listener
        // with code -1, logs, and throws unchecked through sneakyThrow. Called by loadNativeAd and
        // loadFallbackBanner.
        try{
            if(!TsUtil.isValidActivity(activity)){
                if(listener != null){
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adbanner.precondition", e);
                throw e;
            }
            if(bannerContainer == null){
                if(listener != null){
                    listener.onError(new ADError(-1, "\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
                }
                Exception e = new Exception("\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
                NSLog.e("ad", "adbanner.precondition", e);
                throw e;
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /*不声明地重新抛出受检异常*/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, and at each call site T is inferred as an
        // unchecked type, so checked exceptions escape without a throws clause. It never returns;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Callbacks from the unified banner; its reports use slot type 0 and the banner id.
     */
    class BannerListener implements UnifiedBannerADListener{
        @Override
        public void onADClicked() {
            if(isReport){
                ReportUtil.reportClick(activity,1,0, getNativePosId(activity));
            }
        }

        @Override
        public void onADCloseOverlay() {
        }

        @Override
        public void onADClosed() {
            if(listener != null){
                listener.onClose();
            }

        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADOpenOverlay() {
        }

        @Override
        public void onADReceive() {
            // A later native path sees firstAttempt false; onSuccess and the autoShow call happen
            // only when a listener is set.
            firstAttempt = false;
            if(isReport){
                ReportUtil.reportRequestSucc(activity, 1, 0, getNativePosId(activity));
            }
            if(listener != null && bannerView != null){
                listener.onSuccess();
                if(autoShow){
                    setVisible(true);
                }
            }
        }

        @Override
        public void onNoAD(AdError error) {
            /*第一次才回调*/
            if(listener != null && firstAttempt){
                // Cleared before notifying, so further no-ad callbacks from the banner's own
                // refresh only report and log, until loadAd sets firstAttempt to true again.
                firstAttempt = false;
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            if(isReport){
                ReportUtil.reportRequestError(activity,1,0, getNativePosId(activity), error.getErrorMsg());
            }
            Exception e = new Exception(error.getErrorCode() + "," + error.getErrorMsg());
            NSLog.e("ad", "adbanner.onNoAD", e);
        }
    }

    /*广告点击事件*/
    class NativeClickListener implements View.OnClickListener{
        /**
         * Ad data captured when the view was built, so clicks go to the ad that was shown even
         * after nativeAdData is replaced.
         */
        private NativeADDataRef adData;
        private NativeClickListener(NativeADDataRef adData){
            this.adData = adData;
        }
        @Override
        public void onClick(View v) {
            // Reports the click with slot type 10, then lets the SDK handle it with the clicked
            // view.
            if(isReport){ReportUtil.reportClick(activity,1,10, getNativePosId2(activity));}
            if(adData != null){
                adData.onClicked(v);
            }
        }
    }

    /*关闭广告事件*/
    class CloseClickListener implements View.OnClickListener{
        private ViewGroup container;
        private NativeADDataRef adData;
        private CloseClickListener(ViewGroup container, NativeADDataRef adData){
            this.container = container;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            // Notifies the listener before removing views. If onClose throws, the catch still runs
            // clearBanner, so a click on close always tries to empty the container.
            try{
                if(listener != null){
                    listener.onClose();
                }
                clearBanner();
            }catch(Exception e){
                NSLog.e("ad", "adnativecustombanner.closedClick", e);
                try{
                    clearBanner();
                }catch(Exception err){
                    err.printStackTrace();
                }
            }
        }
    }

}
