/*
 * Loads a splash ad from the com.qq.e ad SDK. It tries a native ad first and falls back to the
 * SDK's own splash ad. start takes the native path only when a native position id exists; the
 * native listener falls back to loadSplashAd on an empty list, on no usable item, or on any error,
 * and does that work on the main looper. A native ad is drawn by AdNativeSplash inside the
 * caller's container, while a splash ad is handed the container directly. Both paths send request,
 * success, exposure, click and error reports only when isReport, set once in start, is true.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

/** 优量汇 广告加载 */
public class GdtSplashLoader extends ASplash {

    /**
     * Only loadSplashAd assigns this; GdtSplashEventListener forwards most callbacks to the
     * listener only while it is non-null.
     */
    private SplashAD splashAd;
    private NativeAD nativeAd;
    /**
     * The first loaded native item whose pattern type is not 2; it stays null when none qualifies,
     * and that sends the flow to loadSplashAd.
     */
    private NativeADDataRef nativeAdData = null;

    private int timeoutMillis = 0;

    private String posId = "";
    /**
     * Cached like posId but looked up with 9 instead of 2; an empty value here is what makes start
     * skip the native path.
     */
    private String nativePosId = "";

    private GdtSplashLoader() {
    }

    public GdtSplashLoader(Activity activity, ViewGroup adContainer, View skipContainer, int timeoutMillis,
            boolean isStretch, String target, ADSplashListener listener) {
        super();
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeoutMillis = timeoutMillis;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        // When the activity is invalid or the container is null this throws out of the constructor
        // after notifying the listener, so no load starts.
        checkPreconditions();
        start();
    }

    private String fetchPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 2, target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "开屏ID空", new Exception("1->2-> null"));
            }
        }
        return posId;
    }

    /** 启动开屏广告加载并展示流程 */
    private void start() {
        // Read once per loader; every report call below checks this flag instead of asking again.
        isReport = ADShow.isRt(activity);
        String posId = fetchNativePosId(activity);
        // A null or empty native id goes straight to the splash ad; a non-empty one tries native
        // first, with splash as the fallback.
        if (posId != null && posId.length() > 0) {
            loadNativeAd(posId);
        } else {
            loadSplashAd();
        }
    }

    /** 展示原生开屏广告 */
    private void loadNativeAd(String posId) {
        // Repeats the constructor's checks, so the native request is never made without a running
        // activity and a container.
        checkPreconditions();
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1),
                posId, new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> list) {
                // Everything in this callback, including each fallback, is posted to the main
                // looper because it touches views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null list falls back to the splash ad; the try/catch keeps
                        // any exception thrown by the fallback from escaping into the main looper.
                        if (list == null || list.size() == 0) {
                            try {
                                loadSplashAd();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // 取第一个非 2 类型的广告
                        for (int i = 0; i < list.size(); i++) {
                            // Example: pattern types [2, 1, 2] select the item at index 1, while
                            // [2, 2] select nothing and leave nativeAdData null.
                            if (list.get(i).getAdPatternType() != 2) {
                                nativeAdData = list.get(i);
                                break;
                            }
                        }
                        if (nativeAdData == null) {
                            try {
                                loadSplashAd();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Native request success is reported only after a usable item was found,
                        // not for any list that arrives.
                        if (isReport) {
                            ReportUtil.reportRequestSucc(activity, 1, 9, fetchNativePosId(activity));
                        }
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                        }

                        // The view fills the freshly cleared container and is given the skip view
                        // and the caller's listener, together with the chosen item's image.
                        final AdNativeSplash nativeSplashAd = new AdNativeSplash(activity);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        adContainer.addView(nativeSplashAd, params);
                        /**
                         * 设置广告内容的样式
                         * */
                        nativeSplashAd.setImageScaleType(isStretch);
                        nativeSplashAd.setSkipView(skipContainer);
                        nativeSplashAd.setListener(listener);
                        nativeSplashAd.setImage(nativeAdData.getImgUrl());//广告图片
                        //广告logo
                        nativeSplashAd.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        /**
                         * 设置点击事件
                         * */
                        nativeSplashAd.setOnClick(new GdtNativeClickListener(nativeAdData));

                        if (skipContainer != null) {
                            skipContainer.setVisibility(View.VISIBLE);
                        }

                        // 以广告容器自行上报曝光
                        nativeAdData.onExposured(adContainer);

                        // onSuccess comes after the SDK exposure call and before the local
                        // exposure report.
                        if (listener != null && activity != null) {
                            listener.onSuccess();
                        }

                        if (isReport) {
                            ReportUtil.reportExposured(activity, 1, 9, fetchNativePosId(activity));
                        }
                    }
                });


            }

            @Override
            public void onNoAD(AdError adError) {
                // A native failure is reported with the native id and message, then replaced by a
                // splash request on the main looper; the listener hears nothing of the native
                // failure.
                NSLog.i("ad", "没有原生自渲染，取splash");
                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), adError.getErrorMsg());
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadSplashAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

            }

            // Handled the same way as onNoAD: report with the native id, then fall back to the
            // splash ad.
            @Override
            public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                NSLog.i("ad", "没有原生自渲染，取splash");
                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), adError.getErrorMsg());

                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadSplashAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        if (nativeAd == null) {
            loadSplashAd();
        } else {
            // The request report is sent just before loading, so it comes before any success or
            // error report from the callbacks.
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 9, fetchNativePosId(activity));
            }
            nativeAd.loadAD(3);
        }
    }

    private String fetchNativePosId(Context context) {
        // Same lazy caching as fetchPosId: an empty result is logged and looked up again on the
        // next call.
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "开屏原生ID空 1->9-> null");
            }
        }
        return nativePosId;
    }

    /** 展示开屏广告 */
    private void loadSplashAd() {
        // The container is cleared on the UI thread, which also removes a native view shown
        // earlier before the splash takes over.
        if (adContainer != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }

        String adId = fetchPosId(activity);
        // Same rule as the native-less path elsewhere: an empty id with a listener gives
        // onError(-1) and no SplashAD, while an empty id with no listener still builds one.
        if (!TsUtil.isEmpty(adId) || listener == null) {
            // No show call follows; the SplashAD receives the container, skip view and
            // timeoutMillis when it is constructed, and all later progress arrives through
            // GdtSplashEventListener.
            splashAd = new SplashAD(
                    activity,
                    adContainer,
                    skipContainer,
                    ADShow.getInstance().getAppId(activity, 2, target, 1),
                    adId,
                    new GdtSplashEventListener(),
                    timeoutMillis
            );
        }else {
            listener.onError(new ADError(-1, "开屏ID空"));
        }

    }


    @SuppressWarnings("all")
    class GdtNativeClickListener implements View.OnClickListener {
        /**
         * The item chosen in onADLoaded, passed in so that each click is handed to that item
         * before the click report is sent.
         */
        private NativeADDataRef adData;

        private GdtNativeClickListener(NativeADDataRef nativeADDataRef) {
            adData = nativeADDataRef;
        }

        @Override
        public void onClick(View view) {
            if (adData != null) {
                adData.onClicked(view);
            }
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 9, fetchNativePosId(activity));
            }
        }
    }


    /**
     * Forwards splash callbacks to the listener only while both the listener and splashAd are
     * non-null, except onNoAD, which needs only the listener; reports use the splash id from
     * fetchPosId.
     */
    @SuppressWarnings("all")
    class GdtSplashEventListener implements SplashADListener {

        @Override
        public void onADClicked() {
            if (listener != null && splashAd != null) {
                listener.onClicked();
            }
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 2, fetchPosId(activity));
            }
        }

        @Override
        public void onADDismissed() {
            if (listener != null && splashAd != null) {
                listener.onDismissed();
            }
        }

        @Override
        public void onADExposure() {
            if (isReport) {
                ReportUtil.reportExposured(activity, 1, 2, fetchPosId(activity));
            }
        }

        /**
         * Presenting counts as request success: it is reported, the listener gets onSuccess, and
         * the skip view is made visible.
         */
        @Override
        public void onADPresent() {
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 2, fetchPosId(activity));
            }
            if (listener != null && splashAd != null) {
                listener.onSuccess();
            }
            if (skipContainer != null) {
                skipContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onADTick(long l) {
            // Forwards the SDK's tick value unchanged.
            if (listener != null && splashAd != null) {
                listener.onTick(l);
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            // The splash path is the last one tried, so this error goes to the listener with no
            // further fallback, then is logged and reported.
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adsplash.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 2, fetchPosId(activity),adError.getErrorMsg());
            }
        }
    }


    /** 检查一些常见的错误 */
    private void checkPreconditions() {
        // Each check notifies the listener first, then logs and throws, so the caller receives
        // both onError and the exception.
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Throwable error = new Exception("Activity is not running");
            NSLog.e("ad", "adsplash.precondition", error);
            throw sneakyThrow(error);
        }

        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Throwable error = new Exception("广告容器不能为null");
            NSLog.e("ad", "adsplash.precondition", error);
            throw sneakyThrow(error);
        }

    }

    /** 不声明地抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // checked Exception escapes undeclared; the return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
