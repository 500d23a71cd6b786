/*
 * Loads a splash ad through the TTAdSdk library and shows it inside a caller-supplied container,
 * reporting each outcome to an ADSplashListener. The constructor checks its preconditions and then
 * starts loading. If a native ad position ID is configured, it first requests native ads and draws
 * the first non-video one into an AdNativeSplash view. If that request fails, returns nothing
 * usable, or there is no native ID, it falls back to the SDK's own splash ad. The nativeMode flag
 * records which path is active, and buildAdSlot reads it to pick the position ID and the ad count.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeSplash;

import java.util.ArrayList;
import java.util.List;

public class TtSplashLoader extends ASplash {
    private TTAdNative adNative;
    private TTNativeAd nativeAd;

    /**
     * Number of native ads requested in one call; the splash request always asks for 1.
     */
    private int adCount = 3;

    private boolean nativeMode;
    private int timeout = 0;
    private TTSplashAd splashAd;
    private String splashCodeId = "";
    private String nativeCodeId = "";
    /**
     * Shared between the download listener and the splash click handler; true while a download is
     * active, so the "downloading" toast is shown only once per active run.
     */
    private boolean downloading = false;

    private TtSplashLoader() {

    }

    public TtSplashLoader(Activity activity, ViewGroup container, View skipView, int timeoutMS, boolean isStretch, String target, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = container;
        this.skipContainer = skipView;
        this.timeout = timeoutMS;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // Only zero is replaced, so any other value, negative included, is passed on unchanged;
        // the timeout is used only by the splash request, never by the native one.
        if (timeout == 0) {
            // 默认3秒超时
            timeout = 3000;
        }
        // If a precondition fails, the exception escapes the constructor and loadAd never runs;
        // the listener has already received onError by then.
        checkPreconditions();
        loadAd();
    }

    private void loadAd() {
        // Read once per load; every later ReportUtil call in this class is guarded by this flag.
        isReport = ADShow.isRt(activity);
        // 获取管理广告的AdManager
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        String id = getNativeId(activity);
        // A null or empty native ID skips the native attempt and goes straight to the SDK splash
        // ad.
        if (id != null && id.length() > 0) {
            loadNativeAd(id);
        } else {
            loadSplash();
        }
    }

    private void loadSplash() {
        if (adContainer != null) {
            if (activity != null) {
                // The view clearing is posted to the UI thread because loadSplash can run from an
                // SDK callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adContainer.removeAllViews();
                    }
                });
            }
        }
        // Must be cleared before buildAdSlot, otherwise the slot would carry the native ID and the
        // native ad count.
        nativeMode = false;
        // When the ID is empty and there is no listener, the request is still sent.
        if (TsUtil.isEmpty(getSplashId(activity)) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
            return;
        }

        // 上报
        if (isReport) {
            ReportUtil.reportRequest(activity, 2, 2, getSplashId(activity));
        }
        adNative.loadSplashAd(buildAdSlot(), new TtSplashListener(), timeout);
    }

    private void loadNativeAd(String id) {
        // Runs the same checks as the constructor again; a failure is rethrown unchecked to the
        // caller.
        checkPreconditions();
        nativeMode = true;
        adNative.loadNativeAd(buildAdSlot(), new TTAdNative.NativeAdListener() {
            // 请求广告失败时调用
            @Override
            public void onError(int code, String message) {
                NSLog.i("ad", "没有原生自渲染，取splashTT");
                // 上报
                if (isReport) {
                    ReportUtil.reportRequestError(activity, 2, 9, getNativeId(activity), message);
                }
                // Fallback failures are caught and printed so that an exception from loadSplash
                // does not propagate out of the SDK callback.
                try {
                    loadSplash();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 请求广告成功时调用
            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                if (null == ads || ads.size() == 0) {
                    try {
                        loadSplash();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Takes the first ad that is not in video mode; for example, for [video, image,
                // image] index 1 is chosen. If every ad is video, nativeAd keeps its earlier
                // value, which is null on a first load.
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != TTAdConstant.IMAGE_MODE_VIDEO) {
                        nativeAd = ads.get(i);
                        break;
                    }
                }
                // An ad with no images cannot be drawn by AdNativeSplash, so it is treated like no
                // ad at all and the splash path is used instead.
                if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
                    try {
                        loadSplash();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    if (isReport) {
                        ReportUtil.reportRequestSucc(activity, 2, 9, getNativeId(activity));
                    }
                }

                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                AdNativeSplash nativeSplash = new AdNativeSplash(activity);
                // 在adContainer中展示广告
                adContainer.addView(nativeSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                nativeSplash.setImageScaleType(isStretch);
                nativeSplash.setSkipView(skipContainer);
                nativeSplash.setListener(listener);
                if (nativeAd.getAdLogo() != null) {
                    nativeSplash.setLogoImage(nativeAd.getAdLogo());
                }

                // Only the first image is displayed, even when the ad carries more than one.
                TTImage image = nativeAd.getImageList().get(0);
                nativeSplash.setImage(image.getImageUrl());
                // 设置下载监听
                switch (nativeAd.getInteractionType()) {
                    // Only download-type ads get the activity and the download listener; every
                    // other interaction type needs no extra setup.
                    case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                        nativeAd.setActivityForDownloadApp(activity);
                        nativeAd.setDownloadListener(new TtDownloadListener());
                        break;
                    default:
                }
                // 设置监听
                List<View> clickViews = new ArrayList<>();
                // The whole splash view acts as both the click area and the creative area.
                clickViews.add(nativeSplash);
                List<View> creativeViews = new ArrayList<>();
                creativeViews.add(nativeSplash);

                nativeAd.registerViewForInteraction(nativeSplash, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                    //广告点击时的回调函数
                    @Override
                    public void onAdClicked(View view, TTNativeAd ad) {
                        // 上报
                        if (isReport) {
                            ReportUtil.reportClick(activity, 2, 9, getNativeId(activity));
                        }
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ad) {

                    }

                    // 广告展示时的回调函数
                    @Override
                    public void onAdShow(TTNativeAd ad) {
                        // 上报
                        if (isReport) {
                            ReportUtil.reportExposured(activity, 2, 9, getNativeId(activity));
                        }
                    }
                });

                // The native view has no skip control of its own, so the caller's skip view is
                // made visible here.
                if (skipContainer != null) {
                    skipContainer.setVisibility(View.VISIBLE);
                }
                // On this path success is reported as soon as the views are built, not on the
                // SDK's show callback.
                if (listener != null && activity != null) {
                    listener.onSuccess();
                }
            }
        });

    }

    /**
     * Turns SDK download progress into toasts and keeps the shared downloading flag current; every
     * terminal state resets it.
     */
    class TtDownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // onDownloadActive fires repeatedly while a download runs, so the flag keeps the toast
            // from repeating.
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }

    }

    private AdSlot buildAdSlot() {
        //设置广告参数
        AdSlot.Builder builder = null;
        // Default size, kept when the activity is null.
        int width = 1080;
        int height = 1920;
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            // This screen width survives only when the orientation is neither landscape nor
            // portrait; landscape always becomes 1280x755 and portrait 1080x1920.
            width = displayMetrics.widthPixels;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                width = 1280;
                height = 755;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏
                width = 1080;
                height = 1920;
            }
        }
        builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height);

        String id = "";
        // Native mode sends the native ID, native ad type 2 and adCount (3); splash mode sends the
        // splash ID and a count of 1.
        if (nativeMode) {
            // 创建自定义广告位ID
            id = getNativeId(activity);
            builder.setNativeAdType(2);
            // 单次拉取的广告条数
            builder.setAdCount(adCount);
        } else {
            id = getSplashId(activity);
            // 单次拉取的广告条数
            builder.setAdCount(1);
        }
        // 设置广告代码ID
        builder.setCodeId(id);
        return builder.build();
    }


    class TtSplashListener implements TTAdNative.SplashAdListener {
        @MainThread
        @Override
        public void onError(int code, String message) {
            // A load error is passed on with the SDK's own code and message, then logged and
            // reported.
            if (listener != null) {
                listener.onError(new ADError(code, message));
            }
            NSLog.e("ad", "adsplashTT.onNoAD", new Exception(code + "," + message));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2, 2, getSplashId(activity), message);
            }
        }

        @MainThread
        @Override
        public void onTimeout() {
            // The SDK timeout is reported to the listener as code -1, the same code used for the
            // precondition failures.
            if (listener != null) {
                listener.onError(new ADError(-1, "超时"));
            }
            NSLog.e("ad", "adsplashTT.onNoAD", new Exception(-1 + "," + "加载超时"));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2, 2, getSplashId(activity), "加载超时");
            }
        }

        @MainThread
        @Override
        public void onSplashAdLoad(TTSplashAd ad) {
            // A null ad is ignored, so the listener receives no callback at all in that case.
            if (ad == null) {
                return;
            }
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2, 2, getSplashId(activity));
            }
            // Kept so the click handler can check the ad's interaction type.
            splashAd = ad;
            // 获取SplashView
            View view = ad.getSplashView();
            adContainer.removeAllViews();
            // 把SplashView 添加到ViewGroup中
            adContainer.addView(view);
            // The caller's skip view is hidden for the SDK splash view, which is the reverse of
            // the native path.
            if (skipContainer != null) {
                if (skipContainer.getVisibility() == View.VISIBLE) {
                    skipContainer.setVisibility(View.GONE);
                }
            }
            //设置SplashView的交互监听器
            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if (listener != null) {
                        listener.onClicked();
                    }
                    // Shows the toast only for a download-type ad while the shared flag is set; in
                    // this class that flag is set only by the download listener attached on the
                    // native path.
                    if (splashAd != null && splashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                    }
                    if (isReport) {
                        ReportUtil.reportClick(activity, 2, 2, getSplashId(activity));
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    // On the splash path onSuccess waits for the SDK's show callback, unlike the
                    // native path.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    if (isReport) {
                        ReportUtil.reportExposured(activity, 2, 2, getSplashId(activity));
                    }
                }

                @Override
                public void onAdSkip() {
                    // Skipping the ad and letting it run to the end both end in onDismissed, so
                    // the listener cannot tell them apart.
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }

                @Override
                public void onAdTimeOver() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
        }
    }

    // 检查前提条件
    private void checkPreconditions() {
        // Each failure tells the listener first and then throws; the catch sends every throwable
        // through rethrow so this method needs no throws clause.
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adsplashTT.precondition", e);
                throw e;
            }
            if (adContainer == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                NSLog.e("ad", "adsplashTT.precondition", e);
                throw e;
            }
            // With an empty value and no listener, no exception is thrown and loading goes on.
            String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", "");
            if (TsUtil.isEmpty(appId) && listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                throw new Exception("网盟AppId空");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // 获取开屏广告 ID
    private String getSplashId(Context context) {
        // The ID is looked up only while the cached value is empty; once a lookup returns a
        // non-empty ID, every later call reuses it.
        if (TextUtils.isEmpty(splashCodeId)) {
            splashCodeId = ADShow.getInstance().getPOSID(context, 2, target, 2);
            // An empty result is logged but still returned, so callers must check for empty
            // themselves.
            if (TextUtils.isEmpty(splashCodeId)) {
                NSLog.e("ad", "开屏ID空", new Exception("2->2-> null"));
            }
        }
        return splashCodeId;
    }

    // 获取原生广告 ID
    private String getNativeId(Context context) {
        // Cached in the same way as the splash ID; a missing native ID is logged at info level
        // because it is an expected case that simply selects the splash path.
        if (TextUtils.isEmpty(nativeCodeId)) {
            nativeCodeId = ADShow.getInstance().getPOSID(context, 9, target, 2);
            if (TextUtils.isEmpty(nativeCodeId)) {
                NSLog.i("ad", "开屏原生ID空 2->9-> null");
            }
        }
        return nativeCodeId;
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable is thrown unchanged,
        // while the caller infers T as RuntimeException and needs no throws clause.
        throw (T) thrown;
    }

}
