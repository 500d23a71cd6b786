/*
 * Loads one native ad through FADNative, builds a custom image-and-text view for it with a close
 * button, and shows that view as an interstitial inside a dimmed Dialog that cannot be cancelled.
 * The constructor resets state and calls requestAd, which creates the FADNative and schedules
 * loadAd on a Handler after 100 ms; the SDK then reports back to NativeAdListener, whose
 * onADLoaded runs renderAd. renderAd fills the container field from AInterstitial and, when
 * autoShow is set, calls show, which posts showDialog to the UI thread. clearAd drops the ad data,
 * the container and the dialog, and runs before every request and on close.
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
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

import lombok.SneakyThrows;

public class FADInterstitialAd extends AInterstitial {

    /**
     * Cached position id; while it is empty, getPosId looks it up again on each call.
     */
    private String posId = "";

    private FADNative nativeAd;
    private FADNativeDataRef adData;

    private Dialog dialog;

    private int adType = 1;
    /**
     * Set once requestAd runs; renderAd only builds a new container when this is true.
     */
    private boolean adRequested;


    /**
     * requestAd is not wrapped in a try here, so an invalid activity makes construction throw
     * after listener.onError has been called.
     */
    public FADInterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            clearAd();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitialFAD.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // isReport is taken from the activity once, at construction.
        this.isReport = ADShow.isRt(activity);
        //初始化
        requestAd();
    }

    private void requestAd() {
        // Clears any earlier ad before building a new FADNative, so stale views or dialogs from a
        // previous request are not reused.
        clearAd();
        checkActivityValid();
        adRequested = true;
        // Both ids come from ADShow with the same 12 / target / 4 arguments; the position id is
        // cached in posId after its first non-empty lookup.
        nativeAd = new FADNative(activity, ADShow.getInstance().getAppId(activity, 12, target, 4), getPosId(activity), new NativeAdListener());
        //延迟加载广告
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // loadAd calls clearAd again before requesting, so the container is null
                        // and renderAd builds a fresh one.
                        loadAd();
                    }
                },
                100);
    }


    /**
     * Returns the ad width in dp: the screen's dp width for the current orientation, minus 30.
     * Example: portrait, 1080 px wide at density 3 gives (int)(360 + 0.5) = 360, so 330. With no
     * activity or an undefined orientation, the default 340 gives 310.
     */
    private ADSize getAdSize() {
        int width = 340;//advert width
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;;//advert height
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// landscape
                // In landscape the shorter side is used, so the ad width matches the portrait case
                // instead of spanning the wide side.
                width = (int) (dm.heightPixels / dm.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {// portrait
                width = (int) (dm.widthPixels / dm.density + 0.5f);
            }
        }
        return new ADSize(width-30, height);
    }

 
    /**
     * Synchronized so overlapping SDK callbacks cannot build into the same container at once. Only
     * the first ad in the list is used. An empty list makes get(0) throw; the outer catch logs it
     * and the listener is not told.
     */
    private synchronized void renderAd(List<FADNativeDataRef> adList) {
        try {
            checkActivityValid();

            // A missing container means clearAd ran since the last render, so a new FrameLayout is
            // created here.
            if (container == null && adRequested) {
                //自定义
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER; //设置对齐方式
                container = new FrameLayout(activity);
            }

            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }

            adData = null;
            // The earlier ad is dropped first, so a failing get leaves adData null instead of
            // pointing at the old ad.
            adData = adList.get(0);
        
            if (container != null) {
                if (adData != null) {
                    FADNativeDataRef ad = adData;

                    AdNative2Image2Text customNativeAdView = new AdNative2Image2Text(activity);
                    customNativeAdView.setTitle(ad.getTitle());
                    customNativeAdView.setText(ad.getDesc());
                    customNativeAdView.setBigImage(ad.getImgUrl());
                    // Only the big image is shown; the media and button views are hidden.
                    customNativeAdView.mediaView.setVisibility(View.GONE);
                    customNativeAdView.imageView.setVisibility(View.VISIBLE);
                    customNativeAdView.buttonView.setVisibility(View.GONE);
                    ViewGroup customView = customNativeAdView;

                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }

                    //关闭按钮
                    TextView btnClose = createCloseButton(customView);
                    // The close listener holds this ad and the root view; a click reports onClose
                    // and then clears everything.
                    btnClose.setOnClickListener(new CloseClickListener(customView, ad));

                    ViewGroup.LayoutParams vlp = createLayoutParams();

                    container.addView(customView, vlp);
                    customView.setBackgroundResource(android.R.color.white);
                    // Exposure is reported as soon as the view is added to the container, before
                    // and whether or not the dialog is shown.
                    ad.onExposured(customView);
                    customView.setOnClickListener(new AdClickListener(ad));
                    //显示广告
                    if (autoShow) {
                        show();
                    }
                }

                // onSuccess is sent even when the first list element was null and nothing was
                // added to the container.
                if (listener != null && nativeAd != null) {
                    listener.onSuccess();
                }
            } else {
                //广告容器为空
                if (listener != null && nativeAd != null) {
                    // Reached only when no container exists. The container is then cleared so that
                    // a later request starts from empty state.
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    //清除广告数据
                    clearAd();
                } catch (Exception e) { e.printStackTrace(); }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }



    /**
     * 原生广告回调处理
     */
    class NativeAdListener implements FADNativeListener {

        //加载广告成功
        @Override
        public void onADLoaded(List<FADNativeDataRef> adList) {
            renderAd(adList);
        }

        //加载广告失败
        @Override
        public void onNoAD(FADError error) {
            // No ad was returned; the SDK error code and message are passed on to the listener
            // unchanged.
            NSLog.e("ad", "adinterstitialFAD.onNoAD", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        //广告错误
        @Override
        public void onADError(FADNativeDataRef dataRef, FADError error) {
            NSLog.e("ad", "adinterstitialFAD.onADError", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }
    }

    /**
     *
     * @param customView 根布局
     * @return 关闭按钮
     */
    private TextView createCloseButton(ViewGroup customView) {
        TextView btnClose = new TextView(activity);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnClose.setText("╳");
        btnClose.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnClose.setBackground(gd);
        }else{
            btnClose.setBackgroundDrawable(gd);
        }
        int btnSize = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(btnSize, btnSize);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = DeUtil.dip2px(activity, 2);
        lp.rightMargin =  DeUtil.dip2px(activity, 2);
        customView.addView(btnClose, lp);
        return btnClose;
    }

    /**
     * Turns the dp width from getAdSize into layout params. The MATCH_PARENT and WRAP_CONTENT
     * markers pass through unchanged; a positive width is converted from dp to pixels with
     * DeUtil.dip2px. Height always wraps its content.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        int advertWidth = getAdSize().getWidth();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (advertWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (advertWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (advertWidth > 0) {
            lp.width = DeUtil.dip2px(activity, advertWidth);
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }
 
    /**
     * 开始请求广告
     */
    @Override
    public void loadAd() {
        try {
            //清除旧广告
            clearAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            checkActivityValid();
            if (nativeAd != null) {
                // The call uses argument 1; the results arrive asynchronously in NativeAdListener.
                nativeAd.loadAd(1);
            }
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitialTT.loadAd", e);
        }
    }

    /**
     * 关闭广告
     */
    @Override
    public void closeAd() {
        try {
            // closeAd does not call listener.onClose; only the close button does.
            clearAd();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    /**
     * 直接将插屏广告展示给用户
     */
    @Override
    public void show() {
        showAsPopupWindow();
    }

    /**
     * 以弹窗的形式展示插屏广告
     */
    @Override
    public void showAsPopupWindow() {
        // Nothing happens for an invalid activity. Dialog work is posted to the UI thread because
        // SDK callbacks may arrive on another thread.
        if (TsUtil.isValidActivity(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        }
    }

    private void showDialog() {
        //以弹窗的形式展示
        if (container == null) {
            // No ad has been rendered yet, or it was already cleared.
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            // A dialog that is already open is dismissed first, so repeated show calls never stack
            // dialogs.
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before setContentView, and its window is adjusted afterwards.
        dialog.show();
        // A view can have only one parent. The container is detached from any earlier dialog
        // first; otherwise setContentView would throw IllegalStateException.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Dims the screen behind the ad to 50%. Older APIs set the dim amount and the
            // FLAG_DIM_BEHIND flag by hand.
            dialog.getWindow().setDimAmount(0.5f); 
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;  
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the white ad view visible, with no dialog
        // frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * 复位广告数据 以便再次请求
     */
    private void clearAd() {
        // Resets in this order: ad data, then the container's views, then the open dialog. This
        // leaves the object ready for a new request.
        adData = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Activity的有效性检查
     */
    @SneakyThrows
    private void checkActivityValid() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adinterstitialTT.precondition", e);
            throw e;
        }
    }

    /**
     * 获取广告位id
     */
    private String getPosId(Context context) {
        // An empty result is logged but not cached, so the next call tries the lookup again.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 12, target, 4);
            if (TextUtils.isEmpty(posId)) {
                NSLog.i("ad", "插屏ID空 4->12-> null");
            }
        }
        return posId;
    }


    /**
     * Passes clicks on the ad view to the SDK's data object, which handles click reporting and the
     * follow-up action.
     */
    class AdClickListener implements View.OnClickListener {
        private FADNativeDataRef adData;

        private AdClickListener(FADNativeDataRef adData) {
            this.adData = adData;
        }
        
        @Override
        public void onClick(View view) {
            if (adData != null) {
                adData.onClicked(view);
            }
        }
    }

    //关闭按钮
    class CloseClickListener implements View.OnClickListener {

        private boolean closed;
        private ViewGroup group;
        private FADNativeDataRef adData;

        private CloseClickListener(ViewGroup group, FADNativeDataRef adData) {
            this.group = group;
            this.adData = adData;
        }

        @Override
        public void onClick(View view) {
            // The listener hears onClose before clearAd dismisses the dialog. If clearing throws,
            // it is logged and tried once more, with that second error only printed.
            if (listener != null) {
                listener.onClose();
            }
            try {
                clearAd();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustomFAD.closedClick", e);
                try {
                    //清除广告
                    clearAd();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }
}
