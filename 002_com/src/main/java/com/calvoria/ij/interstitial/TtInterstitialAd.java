/*
 * Loads and shows an interstitial ad through the TTAdSdk. It prefers a native ad that it draws
 * itself inside a dialog, and falls back to the SDK's own interaction ad. The constructor checks
 * the stored app id, then picks native mode when a native position id exists; each mode clears
 * earlier state and schedules loadAd 100 ms later. A native load passes the first ad to
 * addNativeAd, which builds one of three layouts into the container, while a native load error
 * switches to interaction mode and reloads. show opens the dialog or the SDK ad on the UI thread,
 * and the close paths call release, which drops the container and dialog. downloadInProgress is
 * shared by the download listeners and click handlers to choose the toast text.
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
import android.preference.PreferenceManager;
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

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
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
import com.qq.e.ads.nativ.ADSize;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * activity, autoShow, listener, target, isReport and container come from AInterstitial; this class
 * fills them in, and it builds a new container on each native load.
 */
public class TtInterstitialAd extends AInterstitial {
    private TTAdNative adNative;
    /**
     * Set by a successful interaction load and used by show only when non-null; release does not
     * clear it.
     */
    private TTInteractionAd interactionAd;
    /**
     * Empty means the id has not been looked up yet; getInteractionPosId fills it on first use and
     * tries again while the lookup returns empty.
     */
    private String interactionPosId = "";
    private String nativePosId = "";
    private Dialog dialog;
    /**
     * One ad is requested, and addNativeAd reads only the first element of the returned list.
     */
    private int adCount = 1;
    private TTNativeAd nativeAd;
    /**
     * Selects the load call, the slot settings and the show path, so it must be set before the
     * delayed loadAd runs.
     */
    private boolean nativeMode;
    //正在下载中
    private boolean downloadInProgress = false;

    public TtInterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad","initInterstitialTT.destory",e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // With no activity the app id check is skipped. An empty APPID2 stops construction only
        // when a listener exists to receive the error; otherwise setup continues.
        if (null != activity){
            String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", "");
            if (TsUtil.isEmpty(appId) && listener != null){
                this.listener.onError(new ADError(-1, "网盟AppId空"));
                return;
            }
        }
        isReport = ADShow.isRt(activity);
        // adNative is assigned only after the app id check, so an early return leaves it null, and
        // loadAd and the callbacks test it before use.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // A non-empty native position id selects native mode, and this call also caches the id.
        // Both mode methods call checkActivity, whose exception is not caught here and leaves the
        // constructor after the listener has received onError.
        String nativeId = getNativePosId(activity);
        if (nativeId != null && nativeId.length() > 0)
            useNativeMode();
        else
            useInteractionMode();
    }

    /**
     * Clears any native view and dialog, then requests the interaction ad after 100 ms. new
     * Handler() binds to the calling thread's Looper, so the caller's thread must have one.
     */
    private void useInteractionMode() {
        release();
        checkActivity();
        nativeMode = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }

    /**
     * Works like useInteractionMode but sets native mode first, so the delayed loadAd calls
     * loadNativeAd with a native slot.
     */
    private void useNativeMode() {
        release();
        checkActivity();
        nativeMode = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }

    /**
     * The accepted image size is a square whose side is the screen width minus 100 px: a 1080 px
     * wide screen gives 980 x 980, and no activity gives 600 x 600. The position id and native ad
     * type depend on nativeMode, so that flag must be set before this runs.
     */
    private AdSlot buildAdSlot() {
        int w = 600,h = 600;
        if (activity != null){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            w = dm.widthPixels - 100;
            h = w;
        }
        String posid;
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h)
                .setAdCount(adCount);
        if (nativeMode) {
            posid = getNativePosId(activity);
            builder.setNativeAdType(2);
        }else
            posid = getInteractionPosId(activity);
        builder.setCodeId(posid);
        return builder.build();
    }

    /**
     * Returns a width in dp: the screen width in portrait, or the height in landscape, divided by
     * density, rounded, then reduced by 30. At 1080 x 2340 px and density 3 in portrait, 1080 / 3
     * + 0.5 truncates to 360, giving 330; in landscape the height of 1080 is used and also gives
     * 330. With no activity or an undefined orientation the width is 340 - 30 = 310. Height stays
     * WRAP_CONTENT (-2).
     */
    private ADSize buildNativeSize(){
        int w = 340, h = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (activity != null){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//横屏时
                w = (int) (dm.heightPixels / dm.density + 0.5f);
            else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)//竖屏时
                w = (int) (dm.widthPixels / dm.density + 0.5f);
        }
        w = w-30;
        return new ADSize(w,h);
    }

    /**
     * Draws the first loaded native ad into the container and registers it with the SDK; the
     * method is synchronized so overlapping loads cannot interleave their container changes. Any
     * exception, including checkActivity's or the one get(0) throws on an empty list, is only
     * logged here. Apart from checkActivity's own onError, the listener is not told.
     */
    private synchronized void addNativeAd(List<TTNativeAd> ads){
        try {
            checkActivity();
            if (isReport)
                ReportUtil.reportRequestSucc(activity, 2, 12, getNativePosId(activity));
            // release sets container to null, so a new FrameLayout is created on every native
            // load. Outside native mode the container stays null and the error branch below runs.
            if (container == null){
                if (nativeMode){//如果是取原生，就要判断原生广告容器
                    FrameLayout.LayoutParams contentView_Params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentView_Params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    container = new FrameLayout(activity);
                }
            }
            if (container != null && container.getChildCount() > 0)
                container.removeAllViews();
            nativeAd = null;
            // Only the first ad is used, since adCount asks for one.
            nativeAd = ads.get(0);
            if (container != null){
                if (nativeAd != null){
                    ViewGroup frameLayout = null;
                    TTNativeAd currentAd = nativeAd;
                    List<TTImage> imageList = nativeAd.getImageList();
                    // The image mode picks the layout. Mode 4 uses the three-image view with every
                    // valid image URL, mode 2 uses the single big-image view with the first valid
                    // image, and any other mode uses the two-text view with its media view hidden
                    // and the first valid image shown. All three hide their action button.
                    if (currentAd.getImageMode() == 4) {
                        //三张图
                        List<String> imageUrls = new ArrayList<>();
                        for (TTImage image : imageList){
                            if (image != null && image.isValid()) {
                                imageUrls.add(image.getImageUrl());
                            }
                        }
                        AdNative3Image ad3image = new AdNative3Image(activity);
                        ad3image.setText(currentAd.getDescription());
                        ad3image.setTitle(currentAd.getTitle());
                        ad3image.setImages(imageUrls);
                        ad3image.setLogoImage(currentAd.getAdLogo());
                        ad3image.buttonView.setVisibility(View.GONE);
                        frameLayout = ad3image;
                    }
                    else if (currentAd.getImageMode() == 2) {
                        //一张大图
                        AdNative1Image2Text ad1image = new AdNative1Image2Text(activity);
                        for (TTImage image : imageList){
                            if (image != null && image.isValid()) {
                                ad1image.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        ad1image.setLogoImage(currentAd.getAdLogo());
                        ad1image.setTitle(currentAd.getTitle());
                        ad1image.setText(currentAd.getDescription());
                        ad1image.buttonView.setVisibility(View.GONE);
                        frameLayout = ad1image;
                    }else{
                        AdNative2Image2Text ad2image = new AdNative2Image2Text(activity);
                        ad2image.setTitle(currentAd.getTitle());
                        ad2image.setText(currentAd.getDescription());
                        for (TTImage image : imageList){
                            if (image != null && image.isValid()) {
                                ad2image.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        ad2image.setLogoImage(currentAd.getAdLogo());
                        ad2image.mediaView.setVisibility(View.GONE);
                        ad2image.imageView.setVisibility(View.VISIBLE);
                        ad2image.buttonView.setVisibility(View.GONE);
                        frameLayout = ad2image;
                    }

                    if (frameLayout != null) {
                        if (container != null && container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        // The close button is added inside the ad view, so release removes it
                        // together with the ad view when it empties the container.
                        TextView closeTextView = addCloseButton(frameLayout);

                        //设置关闭监听
                        closeTextView.setOnClickListener(new CloseClickListener(frameLayout, currentAd));
                        // The width comes from buildNativeSize, for example 330 dp converted with
                        // DeUtil.dip2px; the height wraps the content.
                        ViewGroup.LayoutParams layoutParams = buildLayoutParams();
                        container.addView(frameLayout, layoutParams);
                        frameLayout.setBackgroundResource(android.R.color.white);

                        //下载类广告设置下载监听
                        switch (nativeAd.getInteractionType()) {
                            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                                currentAd.setActivityForDownloadApp(activity);
                                currentAd.setDownloadListener(new DownloadListener());
                                break;
                            default:
                                break;
                        }
                        List<View> clickViewList = new ArrayList<>();
                        clickViewList.add(frameLayout);
                        List<View> creativeViewList = new ArrayList<>();
                        creativeViewList.add(frameLayout);
                        // The whole ad view serves as both the click area and the creative area. A
                        // click during a running download adds a reminder toast, and every click
                        // is reported when isReport is set.
                        currentAd.registerViewForInteraction(frameLayout, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, TTNativeAd ad) {
                                if (ad != null) {
                                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD
                                        && downloadInProgress) {
                                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                                    }
                                    if (isReport)
                                        ReportUtil.reportClick(activity, 2, 12, getNativePosId(activity));
                                }
                            }

                            @Override
                            public void onAdCreativeClick(View view, TTNativeAd ad) {
                            }

                            @Override
                            public void onAdShow(TTNativeAd ad) {
                            }
                        });
                        // With autoShow the dialog opens right away, before the listener's
                        // onSuccess below.
                        if (autoShow)
                            show();
                    } else{
                        NSLog.i("ad", "不支持的原生广告类型："+(currentAd.getImageMode()));
                    }
                }
                // onSuccess fires whenever the container exists and adNative is set, even when the
                // first list element was null.
                if (listener != null){
                    if(adNative != null)
                        listener.onSuccess();
                }
            } else{
                // Without a container the listener gets an error and all native state is released.
                if (listener != null){
                    if(adNative != null)
                        listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            NSLog.e("ad","addAd",e);
        }
    }

    /**
     * Builds a 30 dp round button with a white cross on a translucent dark fill, placed at the top
     * right of the ad view 2 dp from the edges. It returns the button so the caller can attach the
     * close handler.
     */
    private TextView addCloseButton(ViewGroup frameLayout) {
        //自定义关闭按钮
        TextView closeTextView = new TextView(activity);
        closeTextView.setTextColor(0xffffffff);
        closeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeTextView.setText("╳");
        closeTextView.setGravity(Gravity.CENTER);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#4D000000"));
        gradientDrawable.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground needs API 16; older devices take the same drawable through
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeTextView.setBackground(gradientDrawable);
        }else
            closeTextView.setBackgroundDrawable(gradientDrawable);
        int size = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams closeTextViewRP = new FrameLayout.LayoutParams(size, size);
        closeTextViewRP.gravity = Gravity.TOP | Gravity.RIGHT;
        closeTextViewRP.topMargin = DeUtil.dip2px(activity, 2);
        closeTextViewRP.rightMargin = DeUtil.dip2px(activity, 2);
        frameLayout.addView(closeTextView, closeTextViewRP);
        return closeTextView;
    }

    /**
     * Turns the dp width from buildNativeSize into layout params. The -1 and -2 checks pass
     * MATCH_PARENT and WRAP_CONTENT through unchanged, and a positive width such as 330 dp is
     * converted with DeUtil.dip2px. Zero or any other negative value keeps MATCH_PARENT, and the
     * height always wraps the content.
     */
    private ViewGroup.LayoutParams buildLayoutParams(){
        int w = buildNativeSize().getWidth();
        ViewGroup.LayoutParams lpParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (w == -1)
            lpParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (w == -2)
            lpParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (w > 0) {
            lpParams.width = DeUtil.dip2px(activity, w);
        }
        lpParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lpParams;
    }

    /**
     * Clears the previous native view and dialog and checks the activity. It then requests one ad
     * for the current mode, reporting the request first when isReport is set. Results arrive in
     * NativeLoadListener or InteractionLoadListener. An invalid activity is only logged here,
     * because checkActivity has already sent onError.
     */
    @Override
    public void loadAd() {
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivity();
            // adNative is null only when the constructor returned early on an empty app id, and in
            // that case nothing is requested.
            if (adNative != null) {
                if (nativeMode) {
                    if (isReport)
                        ReportUtil.reportRequest(activity, 2, 12, getNativePosId(activity));
                    adNative.loadNativeAd(buildAdSlot(), new NativeLoadListener());
                } else {
                    if (isReport)
                        ReportUtil.reportRequest(activity, 2, 7, getInteractionPosId(activity));
                    adNative.loadInteractionAd(buildAdSlot(), new InteractionLoadListener());
                }
            }
        }catch (Exception e){
            NSLog.e("ad","AInterstitialTT.loadAd", e);
        }
    }

    /**
     * Removes the native view and dialog without notifying the listener.
     */
    @Override
    public void closeAd() {
        try {
            release();
        }catch (Exception e){
            NSLog.e("ad","closeAd",e);
        }
    }

    @Override
    public void show() {
        showAsPopupWindow();
    }

    /**
     * Does nothing when the activity is not valid. The work runs on the UI thread because it
     * creates a dialog or opens the SDK ad. In interaction mode nothing appears until
     * interactionAd has loaded.
     */
    @Override
    public void showAsPopupWindow() {
        if (TsUtil.isValidActivity(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nativeMode){
                        showNativeDialog();
                    }else if (interactionAd != null){
                        interactionAd.showInteractionAd(activity);
                        if (isReport)
                            ReportUtil.reportExposured(activity, 2, 7, getInteractionPosId(activity));
                    }
                }
            });
        }
    }

    /**
     * Needs a non-null container, so it relies on addNativeAd having built one since the last
     * release.
     */
    private void showNativeDialog(){
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // The dialog cannot be cancelled by back or outside touches; it closes through release,
        // for example from the close button or closeAd.
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before the dialog is shown and given content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // A view can have only one parent, so the container is detached from any earlier dialog
        // before it becomes this dialog's content.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // The activity behind the dialog is dimmed by half; older API levels set the dim through
        // the window attributes plus the dim flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            dialog.getWindow().setDimAmount(0.5f);    //Dialog的透明度
        else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;            //设置背景的透明度为0.5
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The transparent window background leaves only the white ad view visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport)
            ReportUtil.reportExposured(activity, 2, 12, getNativePosId(activity));
    }

    /**
     * Drops the native ad, empties and discards the container, and dismisses a showing dialog.
     * interactionAd and downloadInProgress are left unchanged. It runs at the start of every mode
     * switch and load, and on every close path.
     */
    private void release(){
        nativeAd = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    @SneakyThrows
    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad","adinterstitialTT.precondition",e);
            throw e;
        }
    }

    /**
     * Looks up the interaction position id once and caches it. An empty result is logged and not
     * cached, so the next call looks it up again.
     */
    private String getInteractionPosId(Context context) {
        if (TextUtils.isEmpty(interactionPosId)) {
            interactionPosId = ADShow.getInstance().getPOSID(context, 7, target, 2);
            if (TextUtils.isEmpty(interactionPosId))
                NSLog.i("ad", "插屏ID空 2->7-> null");
        }
        return interactionPosId;
    }

    /**
     * Caches the native position id the same way; the constructor's call to it decides which mode
     * is used.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 12, target, 2);
            if (TextUtils.isEmpty(nativePosId))
                NSLog.i("ad", "插屏ID空 2->12-> null");
        }
        return nativePosId;
    }

    /**
     * On a native load failure it reports the error and switches to interaction mode, which
     * schedules a new interaction load. The listener receives the native error only if that switch
     * throws, for example because the activity is no longer valid.
     */
    class NativeLoadListener implements TTAdNative.NativeAdListener {

        @Override
        public void onError(int code, String message) {
            NSLog.i("ad","adinterstitialTT.onNoAD无原生自渲染，取原生模板");
            if (isReport)
                ReportUtil.reportRequestError(activity, 2, 12, getNativePosId(activity), message);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        useInteractionMode();
                    }catch (Exception e){
                        e.printStackTrace();
                        NSLog.e("ad","adinterstitialTT.onNoAD无原生自渲染，取原生模板发生错误",e);
                        if (listener != null)
                            listener.onError(new ADError(code, message));
                    }
                }
            });
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
            // All rendering and listener notification happen in addNativeAd.
            addNativeAd(ads);
        }
    }

    class InteractionLoadListener implements TTAdNative.InteractionAdListener {

        /**
         * There is no fallback here: the error goes straight to the listener, then it is logged
         * and reported.
         */
        @Override
        public void onError(int code, String message) {
            if (listener != null)
                listener.onError(new ADError(code,message));
            NSLog.e("ad","adinterstitialTT.onNoAD",new Exception(code+","+message));
            if (isReport)
                ReportUtil.reportRequestError(activity, 2, 7, getInteractionPosId(activity), message);
        }

        @Override
        public void onInteractionAdLoad(TTInteractionAd ttInteractionAd) {
            // Stores the ad for show and reports success. It sets up the click, dismiss and
            // download callbacks before notifying the listener, so they are ready if autoShow
            // shows the ad at once.
            interactionAd = ttInteractionAd;
            if (isReport)
                ReportUtil.reportRequestSucc(activity, 2, 7, getInteractionPosId(activity));
            ttInteractionAd.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    if (interactionAd != null) {
                        if (interactionAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD
                            && downloadInProgress) {
                            TsUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                        if (isReport)
                            ReportUtil.reportClick(activity, 2, 7, getInteractionPosId(activity));
                    }
                }

                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdDismiss() {
                    // Closing the SDK ad tells the listener and clears any leftover native state.
                    if (listener != null) listener.onClose();
                    try {
                        release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //下载类广告设置下载监听
            if (ttInteractionAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                // Works like DownloadListener, but repeated progress callbacks each show a
                // reminder toast and a finished download leaves downloadInProgress as it is.
                ttInteractionAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        downloadInProgress = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        // The first progress callback sets the flag and shows a start toast; each
                        // later one shows the reminder toast.
                        if (!downloadInProgress){
                            downloadInProgress = true;
                            TsUtil.showToast(activity, "下载中...");
                        }else {
                            TsUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载暂停");
                        downloadInProgress = false;
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载失败");
                        downloadInProgress = false;
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFinished(long current, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载完成");
                    }
                });
            }
            // When autoShow is set, onSuccess comes before show.
            if (listener != null) listener.onSuccess();
            if (autoShow)
                show();
        }
    }

    /**
     * Tracks the native ad's download state in downloadInProgress, which the click handler reads.
     * Pause, failure and finish all clear the flag, so only the first progress callback after one
     * of them shows a toast.
     */
    class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloadInProgress = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            if (!downloadInProgress) {
                downloadInProgress = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            downloadInProgress = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            downloadInProgress = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            downloadInProgress = false;
        }
    }

    /**
     * Handles the native close button. The listener is told first, then release removes the view
     * and dismisses the dialog, with one more release attempt if the first one throws.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup group;
        private TTNativeAd ad;
        private boolean clicked;

        private CloseClickListener(ViewGroup group, TTNativeAd ad) {
            this.group = group;
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onClose();
            try {
                release();
            } catch (Exception e) {
                NSLog.e("ad","adnativecustomTT.closedClick",e);
                try {
                    release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
