/*
 * Wraps one RewardVideoAD for a target. requestAd builds a fresh SDK object each time and loads
 * it. The inner RewardVideoCallback marks it loaded, can show it, and forwards success, reward,
 * close and error to the ADRewardListener. loadAd reuses a loaded ad that is not yet shown and
 * more than one second from expiry, and showAd applies the same test. The constructor sets the
 * inherited AReward fields, checks preconditions, and requests at once only when autoShow is true.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;

/**
 * 广点通激励视频广告对象(平台1)
 */
public class RewardPlatform1 extends AReward {
    private RewardVideoAD rewardVideoAd;    // 激励视频广告对象
    private String posId = "";              // 广告id
    /**
     * Set false before each request and true in onADLoad; loadAd, showAd and getExpireTimestamp
     * all check it.
     */
    private boolean adLoaded;               // 是否加载成功

    private RewardPlatform1() {
    }

    /**
     * 具体广告对象
     *
     * @param activity 所在界面
     * @param autoShow 加载成功后是否自动显示
     * @param target   请求的目标
     * @param listener 回调对象
     */
    public RewardPlatform1(Activity activity, boolean autoShow, String target, ADRewardListener listener) {
        this.activity = activity;
        this.listener = listener;   // 回调类
        this.autoShow = autoShow;   // 自动显示
        this.target = target;       // 请求的目标
        // Throws, unchecked, for an invalid Activity. An empty position id only notifies the
        // listener, and construction goes on.
        checkPrecondition();
        isReport = ADShow.isRt(activity);

        // 自动请求广告的情况
        if (this.autoShow) {
            requestAd();
        }
    }

    /**
     * 请求广告
     */
    private void requestAd() {
        // The new SDK object counts as ready only after its own onADLoad.
        adLoaded = false;
        rewardVideoAd = new RewardVideoAD(activity,
                ADShow.getInstance().getAppId(activity, 8, target, 1), getRewardPosId(activity),
                new RewardVideoCallback());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 8, getRewardPosId(activity));
        }
        rewardVideoAd.loadAD();
    }

    /**
     * 错误报告
     */
    private void reportError(String msg) {
        if (isReport) {
            ReportUtil.reportRequestError(activity, 1, 8, getRewardPosId(activity), msg);
        }
    }

    @Override
    public void loadAd() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            reportError("Activity is not running");
            return;
        }

        // 已加载且未过期
        if (adLoaded && rewardVideoAd != null && !rewardVideoAd.hasShown()
                && SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
            // A reused ad is shown only when autoShow is set. No new onSuccess follows, because
            // none is sent for a reused ad.
            if (autoShow) {
                showAd();
            }
            return;
        }
        requestAd();
    }

    /**
     * 手动加载
     */
    @Override
    public void loadAd(boolean autoShow) {
        // Updates the stored flag, so it also decides whether the later onADLoad shows the ad.
        this.autoShow = autoShow;
        loadAd();
    }

    @Override
    public boolean showAd() {
        // Returns false without notifying the listener when the Activity is gone, or when the ad
        // is not loaded, already shown or within one second of expiry.
        if (!TsUtil.isValidActivity(activity)) {
            NSLog.e("ad", "adrewardGDT.show", new Exception("Activity is not running"));
            return false;
        }

        if (rewardVideoAd != null && adLoaded && !rewardVideoAd.hasShown()) {
            // 广告有效期检测
            if (SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
                rewardVideoAd.showAD();
                if (isReport) {
                    ReportUtil.reportExposured(activity, 1, 8, getRewardPosId(activity));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 广告过期时间
     */
    @Override
    public Date getExpireTimestamp() {
        // Converts the SDK's elapsedRealtime-based expiry to wall-clock time. For example, wall
        // clock 10 000, expiry 90 000 and elapsed 30 000 give 70 000.
        if (rewardVideoAd != null && adLoaded) {
            return new Date(System.currentTimeMillis()
                    + rewardVideoAd.getExpireTimestamp()
                    - SystemClock.elapsedRealtime());
        }
        // Null while no ad has loaded.
        return null;
    }

    /**
     * 广告请求前条件检查
     */
    private void checkPrecondition() {
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adrewardGDT.precondition", e);
                throw e;
            }

            // This local hides the field; getRewardPosId fills and caches the field itself.
            String posId = getRewardPosId(activity);
            if (posId == null || posId.length() == 0) {
                NSLog.i("ad", "激励广告ID空");
                if (listener != null) {
                    listener.onError(new ADError(-1, "激励广告ID空"));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 广告id
     */
    private String getRewardPosId(Context context) {
        // Cached after the first non-empty lookup for ad type 8 and this target; an empty result
        // is looked up again next time.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 8, target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "激励视频广告ID空", new Exception("1->8-> null"));
            }
        }
        return posId;
    }

    /**
     * 不声明受检异常而抛出
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * 广告回调
     */
    class RewardVideoCallback implements RewardVideoADListener {

        @Override
        public void onADLoad() {
            // Marked loaded before showAd, whose check needs it. onSuccess fires after the
            // auto-show attempt, whether or not that attempt showed anything.
            adLoaded = true;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 8, getRewardPosId(activity));
            }
            if (autoShow) {
                showAd();
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onADShow() {
            NSLog.d("ad", "激励广告显示");
        }

        @Override
        public void onADExpose() {
            NSLog.d("ad", "激励广告曝光");
        }

        @Override
        public void onReward() {
            NSLog.i("ad", "激励广告激励发放");
            if (listener != null) {
                // Only this callback forwards the reward; the show, expose and complete events are
                // only logged.
                listener.onReward();
            }
        }

        @Override
        public void onADClick() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 8, getRewardPosId(activity));
            }
        }

        @Override
        public void onVideoComplete() {
            NSLog.d("ad", "激励广告播放完成");
        }

        @Override
        public void onADClose() {
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override
        public void onError(AdError error) {
            NSLog.e("ad", "adrewardGDT.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (listener != null) {
                // Forwards the SDK code and message, then records the failed request when
                // reporting is on.
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            reportError(error.getErrorMsg());
        }
    }
}
