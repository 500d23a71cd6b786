/*
 * Loads and shows one interstitial ad through a chain of fallbacks in the ad SDK. It uses a
 * self-rendered native ad when a slot-12 position id exists, otherwise an express template ad when
 * a slot-11 id exists, otherwise the SDK's unified interstitial. A native failure drops to the
 * express-or-unified choice, an express failure or empty result drops to the unified ad, and a
 * unified failure reaches the listener as an error. Native and express ads go into a FrameLayout
 * container that is presented in a dimmed modal Dialog, while the unified ad is shown by the SDK
 * itself. Every load path starts with release(), and ReportUtil events are sent only when isReport
 * is set.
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

/**
 * 插屏组件.
 */
public class InterstitialAd extends AInterstitial {

    /**
     * Set only on the unified path; show() and showAsPopupWindow() test it first, so a non-null
     * value means the SDK displays the ad instead of the dialog.
     */
    private UnifiedInterstitialAD unifiedAd;
    /**
     * Loader for the express template path; release() nulls it so the delayed loadAD(1) runnable
     * skips a load that was cancelled in the meantime.
     */
    private NativeExpressAD nativeExpressAd;
    /**
     * First view of the express result; it is rendered and placed in the container, and release()
     * destroys it.
     */
    private NativeExpressADView nativeExpressView;

    /**
     * Loader for the self-rendered path; its being non-null also tells showDialog() to report
     * exposure under code 12 rather than 11, and gates onSuccess in onNativeAdLoaded.
     */
    private NativeAD nativeAd;
    /**
     * Data of the single native ad taken from the loaded list; the custom views and click
     * listeners read from it.
     */
    private NativeADDataRef nativeAdData;
    /**
     * Modal host for the container on the native and express paths, created fresh by each
     * showDialog() call.
     */
    private Dialog dialog;

    /**
     * Cached position ids, where an empty string means not yet resolved; each getter queries
     * ADShow again on every call while its id stays empty and never queries again once it is
     * non-empty.
     */
    private String defaultPosId = "", expressPosId = "", nativePosId = "", altPosId = "";

    /**
     * Release runs before any field is assigned so any earlier ad, container or dialog is torn
     * down first. Unlike loadAd(), the load call is not wrapped, so the exception thrown by
     * checkActivity() for an invalid activity escapes to the caller after the listener's onError.
     */
    public InterstitialAd(final Activity activity,
                          final boolean autoShow,
                          String target,
                          ADListener listener) {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // isReport gates every ReportUtil call in this class.
        this.isReport = ADShow.isRt(activity);

        String nativePosId_ = (getNativePosId(activity));
        // A null or empty native id skips the self-rendered path entirely.
        if (nativePosId_ == null || nativePosId_.length() <= 0) {
            chooseAndLoadAd();
        } else {
            loadNativeAd();
        }
    }


    /**
     * Picks between the two fallbacks: a non-empty slot-11 express id selects the express path,
     * otherwise the unified interstitial is used. It does not look at the native id again, so a
     * native failure cannot loop back into loadNativeAd().
     */
    private void chooseAndLoadAd() {
        String expressPosId_ = (getExpressPosId(activity));
        if (expressPosId_ == null || expressPosId_.length() <= 0) {
            loadUnifiedAd();
        } else {
            loadExpressAd();
        }
    }

    /**
     * Last link of the fallback chain; its own failure goes straight to the listener through
     * UnifiedAdHandler.onNoAD.
     */
    private void loadUnifiedAd() {
        release();
        nativeExpressAd = null;

        // Throws out of this method, after notifying the listener, when the activity is not valid.
        checkActivity();
        String posId = getDefaultPosId(activity);
        // Without a position id and with a listener there is nothing to request, so the listener
        // gets code -1 and the method stops.
        if (TsUtil.isEmpty(posId) && listener != null) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }

        // The app id comes from getDefaultAppId(), which follows the same portrait-prefers-slot-7
        // rule as the position id lookup.
        unifiedAd = new UnifiedInterstitialAD(activity, getDefaultAppId(activity), posId, new UnifiedAdHandler());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 1, posId);
        }

        // The load is deferred 100 ms on the current thread's looper. The null check lets a
        // release() that runs in that window, from closeAd() or a new load, cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (unifiedAd != null) {
                    unifiedAd.loadAD();
                }
            }
        }, 100);
    }

    /**
     * Second link of the chain, loading one express template view sized by buildAdSize() and
     * handing off to loadUnifiedAd() on no fill, an empty result or a render failure.
     */
    private void loadExpressAd() {
        release();
        unifiedAd = null;

        checkActivity();
        // release() nulls the container, so this always makes a new one after the call above; the
        // layout params built here are never attached to it.
        if (container == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }

        final String posId = getExpressPosId(activity);
        nativeExpressAd = new NativeExpressAD(activity,
                buildAdSize(),
                ADShow.getInstance().getAppId(activity, 11, target, 1),
                posId,
                new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError e) {
                        // On no fill the request error is reported and the unified path is started
                        // on the main looper; an exception there is only printed.
                        NSLog.i("ad", "没有原生模板，取原生interstitial");
                        if (isReport)
                            ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), e.getErrorMsg());

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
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
                    public void onADLoaded(final List<NativeExpressADView> views) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty or null list counts as no fill. This code already runs
                                // on the main looper, so new Handler() queues the unified load
                                // behind the current message.
                                if (views == null || views.size() == 0) {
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

                                    return;
                                }

                                if (isReport) {
                                    ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
                                }

                                // Only the first view is used, since the request below asks for
                                // one ad.
                                nativeExpressView = views.get(0);
                                nativeExpressView.render();

                                if (container != null) {
                                    // Any previous child is removed so the container holds just
                                    // this view when it becomes the dialog's content.
                                    if (container.getChildCount() > 0) {
                                        container.removeAllViews();
                                    }

                                    container.addView(nativeExpressView);
                                    // With autoShow, show() finds unifiedAd null (loadExpressAd()
                                    // cleared it) and the container set, so it opens the dialog.
                                    if (autoShow) {
                                        show();
                                    }
                                }

                                // onSuccess is sent even when the container was released before
                                // this runnable ran, though no view is then shown.
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        });
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView view) {
                        // A render failure falls back to the unified ad the same way as no fill.
                        NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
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
                    public void onRenderSuccess(NativeExpressADView view) {
                    }

                    @Override
                    public void onADExposure(NativeExpressADView view) {
                    }

                    @Override
                    public void onADClicked(NativeExpressADView view) {
                        if (isReport)
                            ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
                    }

                    @Override
                    public void onADClosed(NativeExpressADView view) {
                        // Close handling runs on the main looper: the listener is told only while
                        // activity is set, then release() dismisses the dialog and drops the
                        // container.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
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
                    public void onADLeftApplication(NativeExpressADView view) {
                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView view) {
                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView view) {
                    }
                });
        // Videos autoplay only on Wi-Fi and start with sound.
        nativeExpressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false)
                .build());
        nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 11, posId);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeExpressAd != null) {
                    // One ad is requested; the null check cancels the load if release() ran during
                    // the 100 ms delay.
                    nativeExpressAd.loadAD(1);
                }
            }
        }, 100);
    }

    /**
     * First link of the chain, loading one self-rendered native ad; NativeAdHandler passes a
     * result to onNativeAdLoaded() and a failure to chooseAndLoadAd().
     */
    private void loadNativeAd() {
        release();

        checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }

        String posId = getNativePosId(activity);
        nativeAd = new NativeAD(activity,
                ADShow.getInstance().getAppId(activity, 12, target, 1),
                posId,
                new NativeAdHandler());

        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 12, getNativePosId(activity));
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    nativeAd.loadAD(1);
                }
            }
        }, 100);
    }

    // 宽度为屏幕大小减掉2倍的padding值
    private ADSize buildAdSize() {
        int width = 340;
        int height = -2;

        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels,
                    screenHeight = metrics.heightPixels;

            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = (int) (screenHeight / metrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = (int) (screenWidth / metrics.density + 0.5f);
            }
        }

        return new ADSize(width - 30, height);
    }

    /**
     * Receives the self-rendered SDK callbacks. Loaded data goes to onNativeAdLoaded(); both
     * onNoAD and onADError report the error and move on to the express-or-unified choice on the
     * main looper.
     */
    class NativeAdHandler implements NativeAD.NativeAdListener {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            onNativeAdLoaded(list);
        }

        @Override
        public void onNoAD(AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport)
                ReportUtil.reportRequestError(activity, 1, 12, getNativePosId(activity), error.getErrorMsg());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener learns of the native failure only if the fallback throws, for
                    // example when checkActivity() finds the activity invalid.
                    try {
                        chooseAndLoadAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null)
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            // For app-download ads status 4 is not logged; every other status, and any status of a
            // non-app ad, is written to the debug log.
            if (nativeADDataRef.isAPP()) {
                if (nativeADDataRef.getAPPStatus() != 4) {
                    NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
                }
            } else {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
            }
        }

        @Override
        public void onADError(NativeADDataRef nativeADDataRef, AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport)
                ReportUtil.reportRequestError(activity, 1, 12, getNativePosId(activity), error.getErrorMsg());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        chooseAndLoadAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null)
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                }
            });
        }
    }

    /**
     * Builds a custom view for the first loaded native ad, adds a close button and click handling,
     * places it in the container and, with autoShow, shows the dialog. Any exception, including
     * the one from get(0) on an empty list, is caught and only logged.
     */
    private synchronized void onNativeAdLoaded(final List<NativeADDataRef> ads) {
        try {
            checkActivity();

            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 12, getNativePosId(activity));
            }

            nativeAdData = null;
            nativeAdData = ads.get(0);

            // 有container应该对container进行操作不该向 父view 进行操作
            if (container != null) {
                if (nativeAdData != null) {
                    final NativeADDataRef ad_data = nativeAdData;
                    // The view type follows the ad pattern type: 3 uses the image list in a
                    // three-image view, 1 or 2 a single big image, and 4 the icon as the big
                    // image. Each view hides its button, and any other type leaves liteVg null.
                    ViewGroup liteVg = null;
                    if (ad_data.getAdPatternType() == 3) {
                        AdNative3Image view = new AdNative3Image(activity);
                        view.setText(ad_data.getDesc());
                        view.setTitle(ad_data.getTitle());
                        view.setImages(ad_data.getImgList());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.buttonView.setVisibility(View.GONE);
                        liteVg = view;
                    } else if (ad_data.getAdPatternType() == 1
                            || ad_data.getAdPatternType() == 2) {
                        AdNative2Image2Text view = new AdNative2Image2Text(activity);
                        view.setTitle(ad_data.getTitle());
                        view.setText(ad_data.getDesc());
                        view.setBigImage(ad_data.getImgUrl());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.mediaView.setVisibility(View.GONE);
                        view.imageView.setVisibility(View.VISIBLE);

                        view.buttonView.setVisibility(View.GONE);
                        liteVg = view;
                    } else if (ad_data.getAdPatternType() == 4) {
                        AdNative1Image2Text view = new AdNative1Image2Text(activity);
                        view.setBigImage(ad_data.getIconUrl());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.setTitle(ad_data.getTitle());
                        view.setText(ad_data.getDesc());
                        view.buttonView.setVisibility(View.GONE);
                        liteVg = view;
                    }

                    if (liteVg != null) {
                        if (container != null && container.getChildCount() > 0) {
                            container.removeAllViews();
                        }

                        // The close button is added inside the ad view, so it stays above the ad's
                        // top-right corner when the view is placed in the container.
                        TextView close = addCloseButton(liteVg);
                        close.setOnClickListener(new AdCloseClickListener(liteVg, ad_data));

                        ViewGroup.LayoutParams layoutParams = buildLayoutParams();
                        container.addView(liteVg, layoutParams);

                        liteVg.setBackgroundResource(android.R.color.white);
                        // Exposure is reported to the SDK as soon as the view is in the container,
                        // before show() is called.
                        ad_data.onExposured(liteVg);

                        liteVg.setOnClickListener(new AdImageClickListener(ad_data));
                        if (autoShow) {
                            show();
                        }
                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + ad_data.getAdPatternType());
                        if (listener != null) {
                            listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
                        }
                        release();
                        return;
                    }
                }

                // onSuccess needs nativeAd to still be set, so a release() that ran during the
                // callbacks above suppresses it.
                if (listener != null && nativeAd != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && nativeAd != null)
                    listener.onError(new ADError(-1, "广告容器为null"));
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
     * Creates a 30 dp white "╳" label on a translucent black oval, pins it to the top right of vg
     * with 2 dp margins and returns it so the caller can attach the close action. setBackground
     * exists from API 16; older versions use setBackgroundDrawable.
     */
    private TextView addCloseButton(ViewGroup vg) {
        TextView close = new TextView(activity);
        close.setTextColor(0xffffffff);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        close.setText("╳");
        close.setGravity(Gravity.CENTER);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor("#4D000000"));
        shape.setCornerRadius(DeUtil.dip2px(activity, 15));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            close.setBackground(shape);
        } else {
            close.setBackgroundDrawable(shape);
        }

        int closeSize = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(closeSize, closeSize);
        vLp.gravity = Gravity.RIGHT | Gravity.TOP;
        vLp.topMargin = DeUtil.dip2px(activity, 2);
        vLp.rightMargin = DeUtil.dip2px(activity, 2);
        vg.addView(close, vLp);

        return close;
    }

    /**
     * Converts the dp width from buildAdSize() into layout params with WRAP_CONTENT height; a
     * positive width becomes pixels via DeUtil.dip2px. Because buildAdSize() subtracts 30, the -1
     * and -2 branches are reached only for a computed width of 29 or 28, and any other result of 0
     * or less keeps MATCH_PARENT.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ADSize adSize = buildAdSize();

        int width = adSize.getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (width == -1) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeUtil.dip2px(activity, width);
        }

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Public entry for a new load with the same native-first branching as the constructor. Both
     * the release and the load are wrapped here, so an invalid activity is logged instead of
     * thrown.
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

            String nativePosId_ = (getNativePosId(activity));
            if (nativePosId_ == null || nativePosId_.length() <= 0) {
                chooseAndLoadAd();
            } else {
                loadNativeAd();
            }
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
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

    /**
     * The unified ad is shown by the SDK, passing the activity only while it is not finishing, and
     * exposure is reported at this point. Otherwise a loaded native or express container goes into
     * the dialog; with neither, nothing happens.
     */
    @Override
    public void show() {
        if (unifiedAd != null) {
            if (activity != null && !activity.isFinishing()) {
                unifiedAd.show(activity);
            } else {
                unifiedAd.show();
            }

            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, getDefaultPosId(activity));
            }
        } else if (container != null) {
            showDialog();
        }
    }

    /**
     * Same branching as show(), but the unified ad uses the SDK's popup window form; the native
     * and express paths still use the dialog.
     */
    @Override
    public void showAsPopupWindow() {
        if (unifiedAd != null) {
            if (activity != null && !activity.isFinishing()) {
                unifiedAd.showAsPopupWindow(activity);
            } else {
                unifiedAd.showAsPopupWindow();
            }

            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, getDefaultPosId(activity));
            }
        } else if (container != null) {
            showDialog();
        }
    }

    /**
     * Presents the container in a new non-cancelable, untitled dialog, so it can only be closed
     * through the ad's own close action or release(). The title feature is requested before show()
     * and setContentView(), where Android still allows it.
     */
    private void showDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // A view can have only one parent, so the container is detached from any earlier dialog
        // before setContentView(), which would otherwise throw IllegalStateException.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background lets only the ad view appear over the 50% dim.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (isReport) {
            if (nativeAd != null) {
                ReportUtil.reportExposured(activity, 2, 12, getNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
            }
        }
    }

    /**
     * Receives the unified interstitial callbacks. On receipt it reports success, shows the ad as
     * a popup window when autoShow is set and notifies the listener; a close notifies the listener
     * and releases everything.
     */
    class UnifiedAdHandler implements UnifiedInterstitialADListener {

        @Override
        public void onADReceive() {
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 1, getDefaultPosId(activity));
            }

            if (autoShow && unifiedAd != null) {
                if (activity != null && !activity.isFinishing()) {
                    unifiedAd.showAsPopupWindow(activity);
                } else {
                    unifiedAd.showAsPopupWindow();
                }
            }

            // The null check skips onSuccess when release() has already dropped the ad.
            if (listener != null && unifiedAd != null) {
                listener.onSuccess();
            }
        }

        /**
         * No further fallback exists after the unified ad, so the SDK's code and message are
         * passed to the listener as they are.
         */
        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 1, getDefaultPosId(activity), adError.getErrorMsg());
            }

            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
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
                ReportUtil.reportClick(activity, 1, 1, getDefaultPosId(activity));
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
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards a tap on the native ad view to the SDK data object, which handles the click, then
     * reports it under code 12.
     */
    class AdImageClickListener implements View.OnClickListener {
        private NativeADDataRef ad_data;

        private AdImageClickListener(NativeADDataRef ad_data) {
            this.ad_data = ad_data;
        }

        @Override
        public void onClick(View v) {
            if (ad_data != null)
                ad_data.onClicked(v);

            if (isReport) {
                ReportUtil.reportClick(activity, 1, 12, getNativePosId(activity));
            }
        }
    }

    /**
     * Close action for the native view: the listener is told first, then release() dismisses the
     * dialog and clears the container. A failed release is logged and tried once more.
     */
    class AdCloseClickListener implements View.OnClickListener {
        private ViewGroup liteVg;
        private NativeADDataRef ad_data;
        private boolean closeFlag;

        private AdCloseClickListener(ViewGroup liteVg, NativeADDataRef ad_data) {
            this.liteVg = liteVg;
            this.ad_data = ad_data;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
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
     * Tears down whatever the last load created: destroys the unified ad and express view, empties
     * and drops the container, dismisses the dialog and nulls the SDK loaders so pending delayed
     * loads skip. Every load and close path calls it, which is why the load methods build a new
     * container each time.
     */
    private void release() {
        if (unifiedAd != null) {
            unifiedAd.destroy();
            unifiedAd = null;
        }

        if (nativeExpressView != null) {
            nativeExpressView.destroy();
        }
        nativeAdData = null;

        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

        nativeExpressAd = null;
        nativeAd = null;
    }

    /**
     * Used as a precondition by every load path; on an invalid activity it notifies the listener
     * with -1, logs, then throws the checked Exception undeclared through sneakyThrow.
     */
    private void checkActivity() {
        if (!(TsUtil.isValidActivity(activity))) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adinterstitial.precondition", e);
            throw sneakyThrow(e);
        }
    }

    /**
     * Portrait prefers the slot-7 id and falls back to slot 1; other orientations prefer slot 1
     * and fall back to slot 7. For example, in portrait with an empty slot 7 and a non-empty slot
     * 1, the slot-1 id is returned, while altPosId stays empty and is queried again on the next
     * call.
     */
    private String getDefaultPosId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(altPosId)) {
                altPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (TextUtils.isEmpty(altPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));

                    defaultPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                    if (TextUtils.isEmpty(defaultPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    } else {
                        return defaultPosId;
                    }
                }
            }

            return altPosId;
        } else {
            if (TextUtils.isEmpty(defaultPosId)) {
                defaultPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                if (TextUtils.isEmpty(defaultPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));

                    altPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                    if (TextUtils.isEmpty(altPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    } else {
                        return altPosId;
                    }
                }
            }

            return defaultPosId;
        }
    }

    /**
     * Not cached: portrait returns the slot-7 app id when it is non-empty and otherwise the slot-1
     * app id, and other orientations use slot 1 directly.
     */
    private String getDefaultAppId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String altAppId = ADShow.getInstance().getAppId(context, 7, target, 1);
            if (TextUtils.isEmpty(altAppId))
                return ADShow.getInstance().getAppId(context, 1, target, 1);
            else
                return altAppId;
        } else {
            return ADShow.getInstance().getAppId(context, 1, target, 1);
        }
    }

    /**
     * Looks up the slot-11 id once it is needed; an empty result is only logged, and callers treat
     * empty as no express ad.
     */
    private String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
            if (TextUtils.isEmpty(expressPosId))
                NSLog.i("ad", "插屏ID空 1->11-> null");
        }

        return expressPosId;
    }

    /**
     * Looks up the slot-12 id in the same way; an empty result makes every load skip the
     * self-rendered path.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
            if (TextUtils.isEmpty(nativePosId))
                NSLog.i("ad", "插屏ID空 1->12-> null");
        }

        return nativePosId;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked exception is thrown unchanged. The RuntimeException return type only
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
