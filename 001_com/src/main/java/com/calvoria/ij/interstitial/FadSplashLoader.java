/*
 * Loads a splash ad through FADSplash and shows its view inside the caller's container. SDK
 * callbacks are passed on as ADSplashListener calls. The constructor stores its arguments,
 * validates the activity and container, then starts loading at once, so creating the object is
 * what sends the request. The position id is fetched lazily and cached in posId.
 * FadSplashListenerAdapter reads the fadSplash field that loadAd assigns, so loadAd has to run
 * before any of the adapter's callbacks.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADSplash;
import com.ij.f.d.ad.FADSplashLisener;

/** FADSplash 开屏广告加载 */
public class FadSplashLoader extends ASplash {

    /**
     * Assigned in loadAd just before its load call; the adapter's onADLoaded takes its view from
     * here, so it must be non-null when that callback fires.
     */
    private FADSplash fadSplash;

    private int maxRetries = 3;

    private int timeoutMillis = 0;

    /**
     * Cached position id; while it is empty or null, fetchPosId asks ADShow again, so a failed
     * lookup is retried on the next load instead of being remembered.
     */
    private String posId = "";
    private boolean adLoaded;

    private FadSplashLoader() {
    }

    public FadSplashLoader(Activity activity, ViewGroup adContainer, View skipContainer, int timeoutMillis,
            boolean isStretch, String target, ADSplashListener listener) {
        super();
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeoutMillis = timeoutMillis;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        // A timeout of 0 is stored as 3000 ms; any other value, negatives included, is kept as
        // given.
        if (this.timeoutMillis == 0) {
            this.timeoutMillis = 3000;
        }
        // Runs before start, so a dead activity or a null container ends construction with an
        // exception after the listener has already received onError.
        checkPreconditions();
        start();
    }

    private String fetchPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            // Looked up with the fixed arguments 2 and 4 plus target; loadAd passes the same pair
            // to getAppId.
            posId = ADShow.getInstance().getPOSID(context, 2, target, 4);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "开屏ID空", new Exception("4->2-> null"));
            }
        }
        return posId;
    }

    /** 启动开屏广告加载并展示流程 */
    private void start() {
        loadAd();
    }

    private void loadAd() {
        if (adContainer != null && activity != null) {
            // runOnUiThread clears the container immediately when already on the UI thread and
            // posts the clearing otherwise, so the removal may happen after the SDK object below
            // is created.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }
        adLoaded = false;
        String adId = fetchPosId(activity);
        // The SDK object is built when an id exists or when there is no listener to notify; for
        // example, an empty id with a listener yields onError(-1) and no request, while an empty
        // id with no listener still builds and loads.
        if (!TsUtil.isEmpty(adId) || listener == null) {
            fadSplash = new FADSplash(
                    activity,
                    skipContainer,
                    ADShow.getInstance().getAppId(activity, 2, target, 4),
                    adId,
                    new FadSplashListenerAdapter()
            );
            fadSplash.loadAd();
        }else {
            listener.onError(new ADError(-1, "广告条ID空"));
        }

    }



    /**
     * Maps FADSplash events one to one onto the caller's listener; each forward is skipped when
     * the listener is null.
     */
    @SuppressWarnings("all")
    class FadSplashListenerAdapter implements FADSplashLisener {


        @Override
        public void onADError(FADError error) {
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            // Logged after the listener is notified, with the error code and message joined by a
            // comma.
            NSLog.e("ad", "adsplashTT.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADLoaded() {
            // The view comes from the fadSplash field, not from the callback, and replaces
            // whatever the container held.
            View view = fadSplash.getView();
            //广告view添加到容器中
            adContainer.removeAllViews();
            adContainer.addView(view);
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onClicked();
            }
        }

        @Override
        public void onAdShow() {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        /**
         * Skipping and the countdown ending both reach the listener as onDismissed, so the
         * listener cannot tell the two apart.
         */
        @Override
        public void onAdSkip() {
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
    }


    /** 检查一些常见的错误 */
    private void checkPreconditions() {
        // Each check notifies the listener first, then logs and throws, so the caller receives
        // both onError and the exception for the same failure.
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Throwable error = new Exception("Activity is not running");
            NSLog.e("ad", "adsplashTT.precondition", error);
            throw sneakyThrow(error);
        }

        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Throwable error = new Exception("广告容器不能为null");
            NSLog.e("ad", "adsplashTT.precondition", error);
            throw sneakyThrow(error);
        }
    }

    /** 不声明地抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site as an unchecked type and the cast is erased, so a checked
        // Exception escapes without a throws clause; the RuntimeException return type only lets
        // callers write throw sneakyThrow(e) so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
