/*
 * Wraps one reward-video ad from TTAdSdk for an Activity. The constructor checks the activity, the
 * APPID2 preference and the position id, creates the TTAdNative, and loads at once when autoShow
 * is set. requestAd passes buildAdSlot's slot to TTAdNative with RewardLoadListener, whose load
 * callback stores the ad and its arrival time, attaches play and download callbacks, and may show
 * it at once. loadAd and showAd share adLoaded, rewardVideoAd and loadTime with that callback;
 * showing clears adLoaded. When isReport is set, requests, successes, errors, exposures and clicks
 * go to ReportUtil with the codes 2 and 8.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;

import java.util.Date;

public class TTRewardAd extends AReward {
    /**
     * Filled lazily by getRewardPosId; an empty value means the id has not been resolved yet.
     */
    private String posId = "";
    private int adCount = 1;
    private TTAdNative adNative;
    /**
     * Milliseconds when the last ad arrived; getExpireTimestamp counts from here.
     */
    private long loadTime;
    /**
     * True from the load callback until the ad is shown or a new request starts, so one loaded ad
     * is shown at most once.
     */
    private boolean adLoaded;
    /**
     * Set by onRewardVideoCached and cleared by requestAd.
     */
    private boolean cached;
    /**
     * Toggled by DownloadListener and read on a bar click to decide whether to show the wait
     * toast.
     */
    private boolean downloading = false;
    private TTRewardVideoAd rewardVideoAd;

    private TTRewardAd() {

    }

    /**
     * @param activity 上下文
     * @param autoShow 是否自动显示广告
     * @param target   广告场景
     * @param listener 广告监听器
     */
    public TTRewardAd(Activity activity, boolean autoShow, String target, ADRewardListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.autoShow = autoShow;
        this.target = target;
        // The fields must be set first because checkPrecondition reads activity, listener and
        // target. If it throws, construction aborts and adNative is never created.
        checkPrecondition();
        adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());

        isReport = ADShow.isRt(activity);
        if (this.autoShow) {
            requestAd();
        }
    }

    /**
     * Asks ADShow once with 8, target and 2 and keeps a non-empty answer; an empty or null answer
     * is logged and left in posId, so the next call asks again.
     */
    private String getRewardPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 8, target, 2);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "激励视频广告ID空", new Exception("2->8-> null"));
            }
        }
        return posId;
    }

    /**
     * Clearing the flags first stops loadAd or showAd from showing the previous ad while the new
     * one loads.
     */
    private void requestAd() {
        adLoaded = false;
        cached = false;
        reportRequest();
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardLoadListener());
    }

    private void reportError(String errorMsg) {
        if (isReport) {
            ReportUtil.reportRequestError(activity, 2, 8, getRewardPosId(activity), errorMsg);
        }
    }

    private void reportRequest() {
        if (isReport) {
            ReportUtil.reportRequest(activity, 2, 8, getRewardPosId(activity));
        }
    }

    private void reportExposure() {
        if (isReport) {
            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 8, getRewardPosId(activity));
            }
        }
    }

    /**
     * Portrait swaps the pixel values, so setImageAcceptedSize gets the shorter side first in both
     * orientations: on a 1080x2340 portrait screen it gets (1080, 2340), and on the same screen in
     * landscape heightPixels 1080 and widthPixels 2340 give (1080, 2340) again. With a null
     * activity, neither code id nor image size is set, and any other orientation keeps 1920x1080
     * without setOrientation.
     */
    private AdSlot buildAdSlot() {
        int width = 1920;
        int height = 1080;
        int orientation;
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setAdCount(adCount)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)  //奖励的数量
                .setUserID("");//用户id
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = displayMetrics.heightPixels;
                width = displayMetrics.widthPixels;
                builder.setOrientation(2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                height = displayMetrics.widthPixels;
                width = displayMetrics.heightPixels;
                builder.setOrientation(1);
            }
            builder.setCodeId(getRewardPosId(activity))
                    .setImageAcceptedSize(height, width);
        }
        return builder.build();
    }

    /**
     * An invalid activity reports an error and throws. An empty APPID2 throws only when a listener
     * exists. An empty position id only calls onError and lets construction go on. Checked
     * exceptions leave through sneakyThrow, so the constructor needs no throws clause.
     */
    private void checkPrecondition() {
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception exception = new Exception("Activity is not running");
                NSLog.e("ad", "adrewardTT.precondition", exception);
                throw exception;
            }
            String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", "");
            if (TsUtil.isEmpty(appId) && listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                Exception exception = new Exception("网盟AppId空");
                throw exception;
            }

            String id = getRewardPosId(activity);
            if (id == null || id.length() == 0) {
                NSLog.i("ad", "激励广告ID空");
                if (listener != null) {
                    listener.onError(new ADError(-1, "激励广告ID空"));
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Date getExpireTimestamp() {
        // For an ad loaded at loadTime 1,000,000 this gives 2,800,000 (30 minutes later); the
        // result is null once the ad has been shown or before any load.
        return rewardVideoAd != null && adLoaded ? new Date(loadTime + 30 * 60 * 1000) : null;
    }

    @Override
    public void loadAd() {
        // A dead activity or a missing adNative ends the call after an error callback and report;
        // no request is made.
        if (adNative == null || !TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            reportError("Activity is not running");
            return;
        }
        if (adLoaded && rewardVideoAd != null) {
            // Safe to dereference because adLoaded and rewardVideoAd were just checked. The
            // one-second margin treats an ad as expired slightly early, so one loaded 29 min 59.5
            // s ago is replaced by a new request.
            if (System.currentTimeMillis() < (getExpireTimestamp().getTime() - 1000)) {
                // Without autoShow a valid loaded ad is simply kept for a later showAd.
                if (autoShow) {
                    rewardVideoAd.showRewardVideoAd(activity);
                    adLoaded = false;
                    reportExposure();
                }
            } else {
                requestAd();
            }
        } else {
            requestAd();
        }
    }

    @Override
    public void loadAd(boolean autoShow) {
        // The flag persists, so it also decides whether the load callback shows the ad and how
        // later loadAd calls behave.
        this.autoShow = autoShow;
        loadAd();
    }

    @Override
    public boolean showAd() {
        // Returns true only when a loaded, unexpired ad was shown; on false it does not request a
        // new ad, so the caller must call loadAd.
        if (!TsUtil.isValidActivity(activity)) {
            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adrewardTT.show", exception);
            return false;
        }
        if (rewardVideoAd != null && adLoaded) {
            if (System.currentTimeMillis() < (getExpireTimestamp().getTime() - 1000)) {
                rewardVideoAd.showRewardVideoAd(activity);
                adLoaded = false;
                reportExposure();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The type parameter is erased, so the cast does nothing at run time and the original
        // throwable propagates unchanged; the method never returns, and its return type only lets
        // callers write throw sneakyThrow(...).
        throw (T) throwable;
    }

    class RewardLoadListener implements TTAdNative.RewardVideoAdListener {
        @Override
        public void onError(int i, String s) {
            NSLog.e("ad", "adrewardTT.onADError", new Exception(i + "," + s));
            if (TTRewardAd.this.activity != null) {
                if (TTRewardAd.this.listener != null) {
                    TTRewardAd.this.listener.onError(new ADError(i, s));
                }
            }
            TTRewardAd.this.reportError(s);
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
            // Stamped before anything else so expiry counts from arrival.
            loadTime = System.currentTimeMillis();
            rewardVideoAd = ttRewardVideoAd;
            if (TTRewardAd.this.isReport) {
                ReportUtil.reportRequestSucc(TTRewardAd.this.activity, 2, 8, getRewardPosId(TTRewardAd.this.activity));
            }
            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdClose() {
                    if (TTRewardAd.this.activity != null) {
                        if (TTRewardAd.this.listener != null) {
                            TTRewardAd.this.listener.onClose();
                        }
                    }
                }

                @Override
                public void onAdShow() {
                    NSLog.d("ad", "激励广告显示");
                }

                @Override
                public void onAdVideoBarClick() {
                    if (TTRewardAd.this.rewardVideoAd != null) {
                        // The wait toast appears only for interaction type 4 while a download is
                        // in progress; the click is reported regardless.
                        if (TTRewardAd.this.rewardVideoAd.getInteractionType() == 4) {
                            if (downloading) {
                                TsUtil.showToast(TTRewardAd.this.activity, "正在努力下载，请稍候");
                            }
                        }
                    }
                    if (TTRewardAd.this.isReport) {
                        ReportUtil.reportClick(TTRewardAd.this.activity, 2, 8, getRewardPosId(TTRewardAd.this.activity));
                    }
                }

                @Override
                public void onRewardVerify(boolean b, int i, String s) {
                    NSLog.i("ad", "激励广告激励发放");
                    if (TTRewardAd.this.activity != null) {
                        // onReward fires only when the SDK's verify flag is true.
                        if (TTRewardAd.this.listener != null && b) {
                            TTRewardAd.this.listener.onReward();
                        }
                    }
                }

                @Override
                public void onVideoComplete() {
                    NSLog.d("ad", "激励广告播放完成");
                }

                @Override
                public void onVideoError() {
                    NSLog.e("ad", "adrewardTT.onADError", new Exception("播放失败"));
                    if (TTRewardAd.this.activity != null) {
                        if (TTRewardAd.this.listener != null) {
                            TTRewardAd.this.listener.onError(new ADError(-1, "播放失败"));
                        }
                    }
                    TTRewardAd.this.reportError("播放失败");
                }
            });
            rewardVideoAd.setDownloadListener(new DownloadListener());
            // Set before the auto-show so a show here can clear it again; onSuccess is called
            // whether or not the ad was shown.
            adLoaded = true;
            if (autoShow) {
                if (TTRewardAd.this.rewardVideoAd != null) {
                    if (TTRewardAd.this.activity != null) {
                        TTRewardAd.this.rewardVideoAd.showRewardVideoAd(TTRewardAd.this.activity);
                        adLoaded = false;
                    }
                }
            }
            if (TTRewardAd.this.listener != null) {
                TTRewardAd.this.listener.onSuccess();
            }
        }

        @Override
        public void onRewardVideoCached() {
            cached = true;
        }
    }

    /**
     * The downloading flag makes the download toast appear once per run: later progress callbacks
     * see it set, and pause, failure, finish or idle reset it for the next start.
     */
    class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(TTRewardAd.this.activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(TTRewardAd.this.activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(TTRewardAd.this.activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(TTRewardAd.this.activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }

        @Override
        public void onIdle() {
            downloading = false;
        }
    }


}
