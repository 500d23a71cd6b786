/*
 * Loads native ads through the TTAdSdk client and renders each one into a view chosen by its image
 * mode, inside a container that the caller supplies or that the deprecated constructor creates
 * over the activity. Both constructors store the settings, stop with an error if the "APPID2"
 * preference is empty and a listener exists, then create the TTAdNative client and schedule loadAd
 * 100 ms later. The load callback passes the returned list to showAds, which rebuilds the
 * container, wires optional close buttons, download tracking and click reporting, and finally
 * calls onSuccess. The ads list, the container, the downloading flag and the cached posId are
 * shared by the inner listener classes and destroy; when isReport is true, request, success,
 * error, click and exposure events go to ReportUtil.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeCustomAd4 extends ANativeCustom {
    /**
     * Cached by getPosId; while it is null or empty every call repeats the ADShow lookup.
     */
    private String posId="";
    private TTAdNative adNative;
    /**
     * Number of ads requested per load; both constructors clamp it so 0 or -3 becomes 1.
     */
    private int adCount = 1;

    /**
     * Embeds the ads in the caller's container. When activity is non-null, APPID2 is empty and a
     * listener is set, only the error is reported and nothing is loaded; with a null listener
     * loading goes ahead.
     */
    public NativeCustomAd4(Activity activity, int width, int height, ViewGroup container, boolean autoShow, boolean canClosed, int adCount, String target, ADNativeCustomListener listener){
        try {
            // On a fresh instance the container is still null, so this only empties the initial
            // ads list.
            destroy();
        } catch (Exception e) {
            NSLog.e("ad","initNativeCustomTT.destory",e);
        }
        this.width=width;
        this.height=height;
        this.activity=activity;
        this.autoShow=autoShow;
        this.container=container;
        this.adCount=adCount<=0 ? 1 : adCount;
        this.canClosed=canClosed;
        this.listener=listener;
        this.target=target;
        this.isReport=ADShow.isRt(activity);
        if(activity != null && TsUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", "")) && this.listener != null){
            this.listener.onError(new ADError(-1, "网盟AppId空"));
        }else {
            this.isReport = ADShow.isRt(activity);
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
            // Throws unchecked from here if the activity or container is missing, because
            // checkPrecondition rethrows.
            loadAfterLayout(container);
        }
    }

    /**
     * Creates its own white, centered FrameLayout, offset by the dp margins and added over the
     * activity content. isWindow marks it, so destroy detaches it and several ads get wrapped in a
     * ScrollView.
     */
    @Deprecated
    public NativeCustomAd4(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean canClosed, int adCount, String target, ADNativeCustomListener listener) {
        try {
            this.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        this.adCount = adCount <= 0 ? 1 : adCount;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        this.isReport = ADShow.isRt(activity);
        if (this.activity != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels before use.
            lp.topMargin = DeUtil.dip2px(activity, (float)topMargin);
            lp.leftMargin = DeUtil.dip2px(activity, (float)leftMargin);
            lp.gravity = Gravity.CENTER;
            // Assigns the inherited container field; with a null activity it stays null.
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, lp);
            this.isWindow = true;
        }

        if (activity != null && TsUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", "")) && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
        } else {
            this.isReport = ADShow.isRt(activity);
            this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
            this.loadAfterLayout(container);
        }

    }

    /**
     * Validates first, then posts loadAd onto the container's queue with a 100 ms delay instead of
     * calling it directly.
     */
    private void loadAfterLayout(ViewGroup container){
        checkPrecondition();
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the adCount field when the Runnable runs, not when it was posted.
                loadAd(adCount);
            }
        },100);
    }

    /**
     * Hides the container first when autoShow is false, so the ads stay hidden until
     * setVisible(true) is called. Failures, including precondition errors, are logged here and not
     * rethrown.
     */
    @Override
    public void loadAd(final int adCount){
        if(!autoShow){
            setVisible(false);
        }
        this.adCount = adCount;
        try{
            checkPrecondition();
            if(adNative != null){
                if(isReport){
                    ReportUtil.reportRequest(activity,2,5,getPosId(activity));
                }
                // The result arrives asynchronously in NativeAdLoadListener, either onError or
                // onNativeAdLoad.
                adNative.loadNativeAd(buildAdSlot(),new NativeAdLoadListener());
            }
        }catch (Exception e){
            NSLog.e("ad","NativeCustomTT.loadAd",e);
        }
    }

    /**
     * Asks for a square image as wide as the screen minus 100 px; a 1080 px wide screen gives 980
     * x 980. Without an activity it falls back to 600 x 600.
     */
    private AdSlot buildAdSlot(){
        int imageWidth=600,imageHeight=600;
        if(activity != null){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w=dm.widthPixels;
            imageWidth=w-100;
            imageHeight=imageWidth;
        }
        AdSlot.Builder builder=new AdSlot.Builder().setSupportDeepLink(true).setImageAcceptedSize(imageWidth,imageHeight).setAdCount(adCount);
        builder.setNativeAdType(2).setCodeId(getPosId(activity));
        return builder.build();
    }

    /**
     * Errors are reported and forwarded to the listener; loaded ads go straight to showAds.
     */
    class NativeAdLoadListener implements TTAdNative.NativeAdListener{
        @Override
        public void onError(int code, String msg) {
            NSLog.e("ad","adnativecustomTT.onADError",new Exception(code+msg));
            if(isReport){
                ReportUtil.reportRequestError(activity,2,5,getPosId(activity),msg);
            }
            if(listener != null){
                listener.onError(new ADError(code,msg));
            }
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
            showAds(ads);
        }
    }

    /**
     * Ads currently rendered. CloseClickListener uses it to compute indexes and removes closed ads
     * from it; clearAds empties it.
     */
    private List<TTNativeAd> ads=new ArrayList<>();

    /**
     * Synchronized on this instance together with clearAds, so a render and a clear do not
     * interleave.
     */
    private synchronized void showAds(List<TTNativeAd> newAds) {
        this.clearAds();
        try {
            this.checkPrecondition();
            if(this.container != null && this.autoShow){
                this.container.setVisibility(View.VISIBLE);
            }
            // Removes views from any earlier load so repeated loads do not stack.
            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }

            // The contents are replaced in place, so close listeners, which read the outer field,
            // see the new set.
            if (this.ads == null) {
                this.ads = newAds;
            } else {
                this.ads.clear();
                this.ads.addAll(newAds);
            }
            if(isReport){
                ReportUtil.reportRequestSucc(activity,2,5,getPosId(activity));
            }
            LinearLayout layout = null;
            if (this.container != null) {
                // With more than one ad, the views go into a vertical LinearLayout. That layout
                // sits inside a ScrollView only for the self-created container; a single ad is
                // added to the container directly.
                if (this.ads.size() > 1) {
                    layout = new LinearLayout(this.activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (this.isWindow) {
                        ScrollView scrollView = new ScrollView(this.activity);
                        this.container.addView(scrollView);
                        scrollView.addView(layout, layoutParams);
                    } else {
                        this.container.addView(layout, layoutParams);
                    }
                }

                // Iterates newAds, which holds the same items that were just copied into ads.
                Iterator iterator = newAds.iterator();

                while(iterator.hasNext()) {
                    TTNativeAd ad = (TTNativeAd)iterator.next();
                    ViewGroup view = null;
                    List<TTImage> images = ad.getImageList();
                    // Mode 4 uses the three-image view with every valid URL; mode 2 uses
                    // AdNative1Image2Text with the first valid image. Any other mode uses
                    // AdNative2Image2Text with the first valid image and its media view hidden.
                    // Null or invalid images are skipped.
                    if (ad.getImageMode() == 4) {
                        List<String> imageUrls = new ArrayList<>();
                        for(TTImage image : images){
                            if(image != null && image.isValid()){
                                imageUrls.add(image.getImageUrl());
                            }
                        }
                        AdNative3Image view2 = new AdNative3Image(this.activity);
                        view2.setText(ad.getDescription());
                        view2.setTitle(ad.getTitle());
                        view2.setImages(imageUrls);
                        view2.setLogoImage(ad.getAdLogo());
                        view2.buttonView.setVisibility(View.GONE);
                        view = view2;
                    } else if (ad.getImageMode() == 2) {
                        AdNative1Image2Text view2 = new AdNative1Image2Text(this.activity);
                        for(TTImage image : images){
                            if(image != null && image.isValid()){
                                view2.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        view2.setLogoImage(ad.getAdLogo());
                        view2.setTitle(ad.getTitle());
                        view2.setText(ad.getDescription());
                        view2.buttonView.setVisibility(View.GONE);
                        view = view2;
                    } else {
                        AdNative2Image2Text view2 = new AdNative2Image2Text(this.activity);
                        view2.setTitle(ad.getTitle());
                        view2.setText(ad.getDescription());
                        for(TTImage image : images){
                            if(image != null && image.isValid()){
                                view2.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        view2.setLogoImage(ad.getAdLogo());
                        view2.mediaView.setVisibility(View.GONE);
                        view2.imageView.setVisibility(View.VISIBLE);
                        view2.buttonView.setVisibility(View.GONE);
                        view = view2;
                    }

                    if (view == null) {
                        NSLog.i("ad", "不支持的原生广告类型：" + ad.getImageMode());
                    } else {
                        // The close button is added inside this ad's own view, and its listener is
                        // bound to this view and ad.
                        if (this.canClosed) {
                            TextView closeBtn = this.addCloseButton(view);
                            closeBtn.setOnClickListener(new CloseClickListener(view,ad));
                        }

                        // Size comes from width and height through buildLayoutParams.
                        ViewGroup.LayoutParams params = this.buildLayoutParams();
                        if (layout == null) {
                            this.container.addView(view, params);
                        } else {
                            layout.addView(view, params);
                        }
                        view.setBackgroundResource(android.R.color.white);
                        // Only download-type ads get the activity and a DownloadListener; that
                        // listener drives the downloading flag read in onAdClicked.
                        switch (ad.getInteractionType()) {
                            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                                //下载类广告
                                ad.setActivityForDownloadApp(activity);
                                ad.setDownloadListener(new DownloadListener());
                                break;
                            default:
                                break;
                        }

                        // The whole ad view is registered both as the click area and as the
                        // creative area.
                        List<View> clickView = new ArrayList<>();
                        clickView.add(view);
                        List<View> creativeView = new ArrayList<>();
                        creativeView.add(view);
                        ad.registerViewForInteraction(view, clickView, creativeView, new TTNativeAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, TTNativeAd ad) {
                                if(ad != null){
                                    // Shows the toast only while a download is active, as tracked
                                    // by DownloadListener.
                                    if(ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && NativeCustomAd4.this.downloading){
                                        TsUtil.showToast(NativeCustomAd4.this.activity,"正在努力下载，请稍候");
                                    }
                                    if(NativeCustomAd4.this.isReport){
                                        ReportUtil.reportClick(NativeCustomAd4.this.activity,2,5,getPosId(NativeCustomAd4.this.activity));
                                    }
                                }
                            }
                            @Override
                            public void onAdCreativeClick(View view, TTNativeAd ad) {
                            }
                            @Override
                            public void onAdShow(TTNativeAd ad) {
                            }
                        });
                        // Runs once per rendered ad, so with isReport three ads produce three
                        // exposure reports.
                        if(autoShow){
                            setVisible(true);
                        }

                    }
                }
                // Called once after the loop, whatever the number of ads, and only while the
                // client exists.
                if(listener != null && this.adNative != null){
                    listener.onSuccess();
                }
            }else{
                if(listener != null && this.adNative != null){
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try{
                    destroy();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Exceptions are swallowed; a precondition failure has already notified the listener
            // inside checkPrecondition.
            NSLog.e("ad", "addAd", e);
        }

    }

    /**
     * 添加一个关闭按钮
     */
    private TextView addCloseButton(ViewGroup viewGroup) {
        // Builds a white ╳ on a translucent black 30 dp circle and pins it top-right with 2 dp
        // margins, using FrameLayout.LayoutParams.
        TextView closeBtn = new TextView(this.activity);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        closeBtn.setText("╳");
        closeBtn.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius((float)DeUtil.dip2px(this.activity, 15.0F));
        // setBackground exists from API 16; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeBtn.setBackground(gd);
        } else {
            closeBtn.setBackgroundDrawable(gd);
        }

        int px = DeUtil.dip2px(this.activity, 30.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = DeUtil.dip2px(this.activity, 2.0F);
        params.rightMargin = DeUtil.dip2px(this.activity, 2.0F);
        viewGroup.addView(closeBtn, params);
        return closeBtn;
    }

    /**
     * Width and height follow the same rule: -1 means MATCH_PARENT, -2 means WRAP_CONTENT, a
     * positive value is dp converted to px. Any other value keeps the MATCH_PARENT width and the
     * WRAP_CONTENT height defaults.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (this.width == -1) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (this.width == -2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (this.width > 0) {
            params.width = DeUtil.dip2px(this.activity, (float)this.width);
        }

        if (this.height == -1) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (this.height == -2) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (this.height > 0) {
            params.height = DeUtil.dip2px(this.activity, (float)this.height);
        }

        return params;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.container != null) {
            this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(visible && isReport){
                ReportUtil.reportExposured(activity,1,5,getPosId(activity));
            }
        }

    }

    @Override
    public void destroy() {
        try {
            if (this.container != null) {
                this.container.removeAllViews();
                if (this.isWindow) {
                    ViewGroup parent = (ViewGroup)this.container.getParent();
                    if (parent != null) {
                        parent.removeView(this.container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        } finally {
            this.clearAds();
        }

    }

    /**
     * Holds the same lock as showAds while emptying the list; any exception is logged, not thrown.
     */
    private synchronized void clearAds() {
        if (this.ads != null) {
            try {
                Iterator iterator = this.ads.iterator();

                while(iterator.hasNext()) {
                    TTNativeAd ad = (TTNativeAd)iterator.next();
                    if (ad != null) {
                    }
                }

                this.ads.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * A null activity and then a null container each notify the listener and throw. An empty
     * position ID only notifies and logs, so loading continues with that empty code ID.
     */
    private void checkPrecondition() {
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception e = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativecustomTT.precondition", e);
                throw e;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                NSLog.e("ad", "adnativecustomTT.precondition", e);
                throw e;
            }
            String id = getPosId(activity);
            if (id == null || id.length() == 0) {
                NSLog.d("ad", "无原生自渲染广告ID");
                if (listener != null) {
                    listener.onError(new ADError(-1, "无原生自渲染广告ID"));
                }
            }
        } catch (Throwable t) {
            // Rethrows the original Throwable unwrapped, so checked exceptions escape a method
            // that declares none.
            throw sneakyThrow(t);
        }
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One instance per ad view. Its container field is that ad's view, not the outer container.
     */
    class CloseClickListener implements View.OnClickListener {

        private TTNativeAd ad;
        private ViewGroup container;
        private boolean clicked;
        private CloseClickListener(ViewGroup container, TTNativeAd ad) {
            this.container=container;
            this.ad=ad;
        }

        @Override
        public void onClick(View v) {
            try {
                if (container != null && ads != null && ad != null) {
                    if(listener != null){
                        // The index is taken before removal; closing the second of three ads
                        // reports index 1. An ad already removed gives -1, and then remove returns
                        // false, so nothing further happens.
                        listener.onClose(ads.indexOf(ad),container);
                    }
                    // Closing the last remaining ad destroys everything; otherwise only this ad's
                    // view is removed from its parent, either the container or the LinearLayout.
                    if(ads.remove(ad)){
                        if(ads.size() == 0){
                            destroy();
                        }else{
                            ViewGroup viewParent = (ViewGroup) this.container.getParent();
                            if(viewParent.getChildCount() > 0){
                                viewParent.removeView(this.container);
                            }else{
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // On any failure the whole instance is torn down with destroy.
                NSLog.e("ad","adnativecustomTT.closedClick",e);
                try{
                    destroy();
                }catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the shared downloading flag. The first active callback sets it and shows the toast
     * once; idle, pause, failure and finish clear it.
     */
    class DownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading=false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(activity,"下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity,"下载暂停");
            downloading=false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity,"下载失败");
            downloading=false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(activity,"下载完成");
            downloading=false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }
    }

    /**
     * One flag for all ads of this instance, read by the click handler.
     */
    private boolean downloading=false;

    /**
     * Looks the ID up through ADShow with the fixed arguments 5 and 2 plus target, and caches the
     * first non-empty result. An empty result is logged and retried on the next call.
     */
    private String getPosId(Context context){
        if(TextUtils.isEmpty(posId)){
            posId=ADShow.getInstance().getPOSID(context,5,target,2);
            if(TextUtils.isEmpty(posId)){
                NSLog.i("ad","原生视频广告（自渲染）ID空 2->5-> null");
            }
        }
        return posId;
    }
}
