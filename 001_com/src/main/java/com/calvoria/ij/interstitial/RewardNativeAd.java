/*
 * Loads and shows one rewarded ad for a target, trying a rewarded video ad first and a native
 * media ad when no rewarded video position id is configured or its loads keep failing. loadAd
 * picks the ad type, the SDK callbacks set adLoaded and notify the listener, and failed loads are
 * retried on a Handler every 20 seconds until the third attempt fails. Only one of rewardVideoAd
 * and nativeMediaAd is non-null at a time, and the retry task and showAd both pick the active one
 * by checking rewardVideoAd first. showAd either plays the rewarded video directly or registers
 * the native ad data under actionKey and starts a video activity.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.config.Slot;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.RewardNativeWrap;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdVideoActivity;
import com.calvoria.ij.h.view.AdVideoLandscapeActivity;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.List;

public class RewardNativeAd extends ARewardNative {

    /**
     * Non-null only while the rewarded video ad is the active type; loadAd and the fallback in
     * RewardVideoCallback.onError set it to null when switching to native.
     */
    private RewardVideoAD rewardVideoAd;
    private NativeMediaAD nativeMediaAd;
    private String rewardPosId = "";
    private String nativePosId = "";
    /**
     * Attempt counters that start at 1 for the first request, so with the "< 3" checks in the
     * callbacks there are at most three attempts of each type.
     */
    private int rewardLoadCount = 1;
    private int nativeLoadCount = 1;
    /**
     * Set only by the load callbacks and cleared at the start of each loadAd; both showAd and
     * getExpireTimestamp need it to be true.
     */
    private boolean adLoaded;
    /**
     * Created without a Looper argument, so it uses the constructing thread's Looper and the retry
     * task runs on that thread.
     */
    private Handler handler = new Handler();
    private long retryDelay = 20 * 1000;
    /**
     * Wall-clock time of the last native load; the native expiry is computed from it.
     */
    private long loadTime;
    private NativeMediaADData nativeAdData;
    /**
     * Set to "k_" plus the load time in milliseconds; used as the registry key for the native ad
     * data and as the broadcast action for its status updates.
     */
    private String actionKey;
    /**
     * -1 means no orientation came from the slot, so showAd follows the current screen
     * configuration.
     */
    private int orientation = -1;


    // Retries loading whichever ad type is currently active
    private Runnable loadRetryTask = new Runnable() {
        @Override
        public void run() {
            // Checks rewardVideoAd first, so after a fallback to native it must already be null or
            // the retry would reload the rewarded ad.
            if (activity != null) {
                if (rewardVideoAd != null) {
                    rewardLoadCount++;
                    NSLog.i("ad", "rewardLoadCount:" + rewardLoadCount);
                    // Each retry is reported as a new request, just like the first load.
                    if (isReport) ReportUtil.reportRequest(activity, 1, 8, fetchRewardPosId(activity));
                    rewardVideoAd.loadAD();
                } else if (nativeMediaAd != null) {
                    nativeLoadCount++;
                    NSLog.i("ad", "nativeLoadCount:" + nativeLoadCount);
                    if (isReport) ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
                    nativeMediaAd.loadAD(3);
                } else {
                    NSLog.i("ad", "no invalid posid");
                }
            } else {
                NSLog.i("ad", "no invalid activiy");
            }
        }
    };

    private RewardNativeAd() {

    }


    /**
     * Checks the activity before reading isReport; an activity that is not running makes
     * construction fail with an exception after the listener gets an error.
     */
    public RewardNativeAd(Activity activity, String target, ADRewardListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.target = target;
        checkActivity();
        isReport = ADShow.isRt(activity);
    }

    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                ADError error = new ADError(-1, "Activity is not running");
                listener.onError(error);
            }
            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adrewardnative.precondition", exception);
            // Writing throw in front of the call tells the compiler the method ends here, even
            // though rethrowUnchecked throws on its own.
            throw RewardNativeAd.<RuntimeException>rethrowUnchecked(exception);
        }

    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original checked
        // Exception is thrown unchanged without a throws clause.
        throw (T) thrown;
    }

    /**
     * Caches the id after the first non-empty lookup; an empty result is looked up again on the
     * next call.
     */
    private String fetchRewardPosId(Context context) {
        if (TextUtils.isEmpty(rewardPosId)) {
            rewardPosId = ADShow.getInstance().getPOSID(context, 8, target, 1);
            if (TextUtils.isEmpty(rewardPosId)) {
                NSLog.e("ad", "激励视频广告ID空", new Exception("1->8-> null"));
            }
        }
        return rewardPosId;
    }

    /**
     * The orientation is read only when a native position id is first found, so it stays -1 if the
     * slot lookup returns null.
     */
    private String fetchNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 4, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "原生视频广告（自渲染）ID空 1->4-> null");
            } else {
                Slot slot = ADShow.getInstance().getSlot(context, 10, target, 2);
                if (slot != null) {
                    orientation = slot.getOrientation();
                }
            }
        }
        return nativePosId;
    }

    @Override
    public Date getExpireTimestamp() {
        if (adLoaded) {
            if (rewardVideoAd != null) {
                // The SDK expiry is on the elapsedRealtime clock, so the remaining time is added
                // to the wall clock: with the expiry at 500000 and elapsedRealtime at 400000, the
                // result is now plus 100000 ms.
                return new Date(System.currentTimeMillis() + rewardVideoAd.getExpireTimestamp() - SystemClock.elapsedRealtime());
            } else {
                // A native ad is treated as valid for 1800000 ms, which is 30 minutes, after it
                // loaded.
                return new Date(loadTime + 1800000);
            }
        } else {
            return null;
        }

    }

    @Override
    public void loadAd() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                ADError error = new ADError(-1, "Activity is not running");
                listener.onError(error);
            }
            return;
        }
        // Resets the load state and cancels any pending retry so that an earlier failure cannot
        // start an extra request once the new load has begun.
        adLoaded = false;
        rewardLoadCount = 1;
        nativeLoadCount = 1;
        handler.removeCallbacks(loadRetryTask);
        // A configured rewarded video position id always takes precedence; the native path is used
        // only when it is empty.
        String posId = fetchRewardPosId(activity);
        if (TextUtils.isEmpty(posId)) {
            rewardVideoAd = null;
            posId = fetchNativePosId(activity);
            nativeMediaAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target,1), posId, new NativeAdCallback());
            nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        } else {
            nativeMediaAd = null;
            rewardVideoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target,1), posId, new RewardVideoCallback());
        }
        if (rewardVideoAd != null) {
            if (isReport) ReportUtil.reportRequest(activity, 1, 8, fetchRewardPosId(activity));
            rewardVideoAd.loadAD();
        } else {
            if (isReport) ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
            nativeMediaAd.loadAD(3);
        }
    }


    @Override
    public boolean showAd() {
        if (!TsUtil.isValidActivity(activity)) {
            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adrewardnative.show", exception);
            return false;
        }
        // Returns false without showing anything when no ad has loaded, the rewarded ad has
        // already been shown, or the native data is missing.
        if (adLoaded) {
            if (rewardVideoAd != null) {
                // Needs at least one second of validity left, so an ad whose expiry is less than
                // 1000 ms away is not shown.
                if (!rewardVideoAd.hasShown() && SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
                    rewardVideoAd.showAD();
                    if (isReport) ReportUtil.reportExposured(activity, 1, 8, fetchRewardPosId(activity));
                    return true;
                }
            } else if (nativeAdData != null) {
                try {
                    // The wrapper hands the ad data and the listener to the video activity through
                    // a registry keyed by actionKey, which is also passed as the "key" extra.
                    RewardNativeWrap nativeWrap = new RewardNativeWrap();
                    nativeWrap.adData = nativeAdData;
                    nativeWrap.listener = listener;
                    ADShow.getInstance().wRNM(actionKey, nativeWrap);
                    Intent intent;
                    // With orientation -1 the current configuration decides: portrait uses
                    // AdVideoActivity, anything else uses AdVideoLandscapeActivity.
                    if (orientation == -1) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            intent = new Intent(activity, AdVideoActivity.class);
                        } else {
                            intent = new Intent(activity, AdVideoLandscapeActivity.class);
                        }
                    } else {
                        // A slot orientation of 1 selects AdVideoActivity; any other value selects
                        // AdVideoLandscapeActivity.
                        if (orientation == 1) {
                            intent = new Intent(activity, AdVideoActivity.class);
                        } else {
                            intent = new Intent(activity, AdVideoLandscapeActivity.class);
                        }
                    }
                    intent.putExtra("key", actionKey);
                    activity.startActivity(intent);
                    if (isReport) ReportUtil.reportExposured(activity, 1, 4, fetchNativePosId(activity));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    class RewardVideoCallback implements RewardVideoADListener {


        @Override
        public void onADClick() {
            if (isReport) ReportUtil.reportClick(activity, 1, 8, fetchRewardPosId(activity));
        }

        @Override
        public void onADClose() {
            // After the fallback to native sets rewardVideoAd to null, late callbacks from the
            // replaced rewarded ad are not passed to the listener.
            if (rewardVideoAd == null) {
                return;
            }
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override
        public void onADExpose() {
            NSLog.d("ad", "激励广告曝光");

        }

        @Override
        public void onADLoad() {
            // Clears nativeAdData so that showAd cannot use leftover native data while the
            // rewarded ad is active.
            adLoaded = true;
            nativeAdData = null;
            handler.removeCallbacks(loadRetryTask);
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 8, fetchRewardPosId(activity));
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onADShow() {
            NSLog.d("ad", "激励广告显示");

        }

        @Override
        public void onError(AdError error) {
            if (isReport) ReportUtil.reportRequestError(activity, 1, 8, fetchRewardPosId(activity), error.getErrorMsg());
            // Once an ad has loaded, an error goes to the listener without a retry; the retry path
            // is only for loads that have not succeeded.
            if (adLoaded) {
                NSLog.e("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                // With rewardLoadCount starting at 1, failures on attempts 1 and 2 schedule a
                // retry 20 s later, and the failure of attempt 3 goes to the else branch.
                if (rewardLoadCount < 3) {
                    handler.removeCallbacks(loadRetryTask);
                    handler.postDelayed(loadRetryTask, retryDelay);
                } else {
                    NSLog.e("ad", "adrewardnative.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg() + " ->"));
                    handler.removeCallbacks(loadRetryTask);
                    // Reward video retries exhausted: fall back to the native video ad if one is configured
                    String posId = fetchNativePosId(activity);
                    if (TextUtils.isEmpty(posId)) {
                        if (listener != null) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    } else {
                        // rewardVideoAd is cleared before the native load so that the retry task
                        // and showAd switch to the native ad, and the native attempt count starts
                        // again at 1.
                        rewardVideoAd = null;
                        nativeLoadCount = 1;
                        nativeMediaAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target,1), posId, new NativeAdCallback());
                        nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
                        if (isReport) ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
                        nativeMediaAd.loadAD(3);
                    }
                }
            }

        }

        @Override
        public void onReward() {
            NSLog.i("ad", "激励广告激励发放");
            // Same rule as onADClose: a reward from a rewarded ad that has been replaced by the
            // native fallback is ignored.
            if (rewardVideoAd == null) {
                return;
            }
            if (listener != null) {
                listener.onReward();
            }

        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onVideoComplete() {
            NSLog.d("ad", "激励广告播放完成");
        }
    }

    class NativeAdCallback implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onADClicked(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "广告点击");
            if (isReport) ReportUtil.reportClick(activity, 1, 4, fetchNativePosId(activity));
        }

        @Override
        public void onADError(NativeMediaADData nativeMediaADData, AdError error) {
            // Cancels first so that only the retry posted below is pending.
            handler.removeCallbacks(loadRetryTask);
            if (isReport) ReportUtil.reportRequestError(activity, 1, 4, fetchNativePosId(activity), error.getErrorMsg());
            if (nativeLoadCount < 3) {
                handler.postDelayed(loadRetryTask, retryDelay);
            } else {
                // The listener gets the final error only while the native ad is still the active
                // type.
                if (listener != null && nativeMediaAd != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
                NSLog.e("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            }

        }

        @Override
        public void onADExposure(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "广告曝光");
        }

        @Override
        public void onADLoaded(List<NativeMediaADData> list) {
            nativeAdData = null;
            adLoaded = true;
            if (isReport) ReportUtil.reportRequestSucc(activity, 1, 4, fetchNativePosId(activity));
            handler.removeCallbacks(loadRetryTask);
            // actionKey and loadTime come from separate clock reads, so the two values can differ
            // by a few milliseconds.
            actionKey = "k_" + System.currentTimeMillis();
            loadTime = System.currentTimeMillis();
            // Prefer the first video ad, otherwise use the first ad
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAdPatternType() == 2) {
                    nativeAdData = list.get(i);
                    break;
                }
            }
            // With no entry of pattern type 2, the first entry is used whatever its type.
            if (nativeAdData == null) {
                nativeAdData = list.get(0);
            }
            // preLoadVideo is called only for pattern type 2 entries.
            if (nativeAdData.getAdPatternType() == 2) {
                nativeAdData.preLoadVideo();
            }
            // The listener is notified only while nativeMediaAd is still set, the same rule
            // onADError uses.
            if (listener != null && nativeMediaAd != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onADStatusChanged(NativeMediaADData nativeMediaADData) {
            // Logs every status change except an app ad whose status is 4.
            if (!(nativeMediaADData.isAPP() && nativeMediaADData.getAPPStatus() == 4)) {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeMediaADData));
            }
            // The status is broadcast with actionKey as the action, so only receivers registered
            // for the current load's key get it.
            if (nativeMediaADData.isAPP()) {
                Intent intent = new Intent();
                intent.putExtra("appstatus", nativeMediaADData.getAPPStatus());
                intent.setAction(actionKey);
                if (activity != null) {
                    activity.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "视频素材加载完成");
            // A broadcast with no extras on actionKey marks that the video has loaded; this is how
            // receivers tell it apart from the "appstatus" updates.
            Intent intent = new Intent();
            intent.setAction(actionKey);
            if (activity != null) {
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public void onNoAD(AdError error) {
            if (isReport) ReportUtil.reportRequestError(activity, 1, 4, fetchNativePosId(activity), error.getErrorMsg());
            // Uses the same three-attempt limit as onADError, and on the final failure it notifies
            // the listener without checking nativeMediaAd.
            if (nativeLoadCount < 3) {
                handler.removeCallbacks(loadRetryTask);
                handler.postDelayed(loadRetryTask, retryDelay);
            } else {
                NSLog.e("ad", "adrewardnative.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            }
        }
    }
}
