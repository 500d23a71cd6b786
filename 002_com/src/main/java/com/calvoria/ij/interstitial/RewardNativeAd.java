/*
 * Loads and shows one rewarded ad for an activity. When a reward position id is configured it uses
 * a rewarded-video ad; otherwise it uses a native media ad shown inside a separate video activity.
 * loadAd creates exactly one of the two SDK objects. The retry runnable and both callback classes
 * check which one is non-null to decide what to reload, report or forward. Failed loads are
 * retried on the handler until a counter reaches 3, and a rewarded-video ad that keeps failing is
 * replaced by a native ad. showAd works only after a callback has set adLoaded.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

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
import com.calvoria.ad.AdSlot2;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.List;

/**
 * 激励广告管理类
 */
public class RewardNativeAd extends ARewardNative {

    private RewardVideoAD rewardVideoAd;
    /**
     * Set true by either load callback and cleared at the start of each loadAd. showAd and
     * getExpireTimestamp return nothing useful until it is set. In the rewarded-video error
     * callback it separates a failure after loading from a failed load.
     */
    private boolean adLoaded;
    private NativeMediaAD nativeMediaAd;
    /**
     * The native ad picked from the last loaded list. showAd takes the native path only while this
     * is non-null, and a rewarded-video load clears it.
     */
    private NativeMediaADData nativeAdData;

    /**
     * Both counters start at 1, and the retry task raises one before each reload. With the >= 3
     * and < 3 checks in the callbacks, each ad type gets three load attempts: the first load and
     * two retries.
     */
    private int rewardLoadCount = 1;   //激励广告重新加载次数统计
    private int nativeLoadCount = 1;

    private Handler handler = new Handler();
    /**
     * The fixed spacing between attempts. After the first failure, a position that keeps failing
     * gives up roughly 40 seconds later (two 20-second waits) plus the load times.
     */
    private long retryDelay = 20000; // 20秒

    /**
     * Wall-clock time of the last native load; getExpireTimestamp adds 30 minutes to it.
     */
    private long loadTime;

    /**
     * Regenerated on each native load. It is the key the show wrapper is registered under, the
     * "key" extra of the video intent, and the action of the status broadcasts.
     */
    private String actionKey;
    /**
     * Cached after the first non-empty lookup. An empty result is looked up again on the next
     * call.
     */
    private String rewardPosId = "";
    private String nativePosId = "";

    /**
     * Set only by the call that first finds a non-empty native id, and only if a slot exists.
     */
    private int orientation = -1;   // 仅原生有效,-1=未绑定广告位

    /**
     * Posted on the handler after a failed load. It reloads whichever SDK object is non-null,
     * checking rewarded video first, and raises that type's counter before loading so the next
     * callback sees the attempt number.
     */
    private Runnable loadRetryTask = new Runnable() {
        @Override
        public void run() {

            // Returns without posting again, so the retry chain stops here.
            if (null == activity){
                NSLog.i("ad","no invalid activiy");
                return;
            }

            String posId ;
            if (null != rewardVideoAd){
                rewardLoadCount++;
                NSLog.i("ad","rewardLoadCount:" + rewardLoadCount);
                if (isReport) {
                    posId = fetchRewardPosId(activity);
                    ReportUtil.reportRequest(activity, 1, 8, posId);
                }
                rewardVideoAd.loadAD();
                return;
            }

            if (null != nativeMediaAd){
                nativeLoadCount++;
                NSLog.i("ad","nativeLoadCount:" + nativeLoadCount);
                if (isReport) {
                    posId = fetchNativePosId(activity);
                    ReportUtil.reportRequest(activity, 1, 4, posId);
                }
                nativeMediaAd.loadAD(3);
                return ;
            }

            NSLog.i("ad","no invalid posid");
        }
    };

    private RewardNativeAd() {

    }

    /**
     * checkActivity runs first; for an invalid activity it tells the listener and then throws, so
     * construction fails. isReport is read only after that check passes.
     */
    public RewardNativeAd(Activity context, String target, ADRewardListener listener) {
        this.activity = context;
        this.listener = listener;
        this.target = target;

        checkActivity();
        isReport = ADShow.isRt(activity);
    }

    @Override
    public void loadAd() {

        // State is reset only after this check, so a rejected call leaves any earlier loaded ad
        // untouched.
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            return;
        }
        adLoaded = false;

        // Each fresh load restarts both counters. Removing a pending retry stops an earlier failed
        // load from reloading on top of this one.
        rewardLoadCount = 1;
        nativeLoadCount = 1;

        handler.removeCallbacks(loadRetryTask);

        // An empty reward id selects the native path. The other SDK object is nulled so the retry
        // task and callbacks see only the chosen type.
        String pos = fetchRewardPosId(activity);
        if (TextUtils.isEmpty(pos)) {
            rewardVideoAd = null;
            pos = fetchNativePosId(activity);
            nativeMediaAd = new NativeMediaAD(activity,
                    ADShow.getInstance().getAppId(activity, 4, target, 1), pos,
                    new NativeAdCallback());

            nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        } else {
            nativeMediaAd = null;
            rewardVideoAd = new RewardVideoAD(activity,
                    ADShow.getInstance().getAppId(activity, 8, target, 1), pos,
                    new RewardVideoCallback());
        }

        String posId ;
        if (null!=rewardVideoAd) {
            if (isReport) {
                posId = fetchRewardPosId(activity);
                ReportUtil.reportRequest(activity, 1, 8, posId);
            }

            rewardVideoAd.loadAD();
        } else {
            if (isReport) {
                posId = fetchNativePosId(activity);
                ReportUtil.reportRequest(activity, 1, 4, posId);
            }

            nativeMediaAd.loadAD(3);
        }
    }

    /**
     * Returns true only when a show was actually started; adLoaded is left as it is.
     */
    @Override
    public boolean showAd() {
        if (!TsUtil.isValidActivity(activity)) {
            Exception error = new Exception("Activity is not running");
            NSLog.e("ad","adrewardnative.show",error );
            return false;
        }

        if (!adLoaded)
            return false;

        String posId;
        if (null!=rewardVideoAd) {
            // The SDK expiry uses the elapsedRealtime clock, and the one-second margin refuses an
            // ad about to expire. For example, an expiry of 500000 with elapsed 499500 fails the
            // check.
            if (!rewardVideoAd.hasShown()
                    && SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
                rewardVideoAd.showAD();

                if (isReport) {
                    posId = fetchRewardPosId(activity);
                    ReportUtil.reportExposured(activity, 1, 8, posId);
                }

                return true;
            }
        }else if (null!=nativeAdData){
            try {

                // The wrapper carries the native data and listener to ADShow under actionKey, and
                // the same key is put on the intent as the "key" extra.
                RewardNativeWrap wrapper = new RewardNativeWrap();
                wrapper.adData = nativeAdData;
                wrapper.listener = listener;

                ADShow.getInstance().wRNM(actionKey, wrapper);

                Intent intent;
                // A slot orientation, when present, picks the activity; otherwise the current
                // screen orientation does. Any value other than portrait goes to the landscape
                // activity.
                if (orientation == -1){
                    int screenOrientation = activity.getResources().getConfiguration().orientation;
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
                        intent = new Intent(activity, AdVideoActivity.class);
                    }else{
                       intent = new Intent(activity, AdVideoLandscapeActivity.class);
                    }
                }else{
                    if (orientation == Configuration.ORIENTATION_PORTRAIT){
                        intent = new Intent(activity, AdVideoActivity.class);
                    }else{
                        intent = new Intent(activity, AdVideoLandscapeActivity.class);
                    }
                }

                intent.putExtra("key", actionKey);
                activity.startActivity(intent);

                if (isReport) {
                    posId = fetchNativePosId(activity);
                    ReportUtil.reportExposured(activity, 1, 4, posId);
                }

                return true;
            }catch (Exception error){
                error.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Converts the rewarded ad's elapsedRealtime expiry to wall-clock time by adding the remaining
     * time to now. With elapsed 100000 and expiry 400000, the result is now plus 300000 ms. Native
     * ads use loadTime plus 1800000 ms, which is 30 minutes. Returns null before a load succeeds.
     */
    @Override
    public Date getExpireTimestamp() {
        if (adLoaded) {
            if (null!=rewardVideoAd) {
                return new Date(System.currentTimeMillis()
                        + rewardVideoAd.getExpireTimestamp()
                        - SystemClock.elapsedRealtime());
            }else{
                return new Date(loadTime + 1800_000L);
            }
        }
        return null;
    }

    /**
     * Called only from the constructor. The checked Exception leaves through sneakyThrow even
     * though the constructor declares no throws clause.
     */
    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            Exception error = new Exception("Activity is not running");

            NSLog.e("ad","adrewardnative.precondition", error);

            throw sneakyThrow(error);
        }
    }

    /**
     * Looks up type 8, the type also used for the rewarded-video app id and its reports, and
     * caches the result in rewardPosId.
     */
    private String fetchRewardPosId(Context context) {
        if (TextUtils.isEmpty(rewardPosId)) {
            rewardPosId = ADShow.getInstance().getPOSID(context, 8, target, 1);
            if (TextUtils.isEmpty(rewardPosId)){
                NSLog.e("ad", "\u6fc0\u52b1\u89c6\u9891\u5e7f\u544aID\u7a7a", new Exception("1->8-> null"));
            }
        }
        return rewardPosId;
    }

    /**
     * Looks up type 4, the native type. The call that first gets a non-empty id also reads slot
     * type 10 for an orientation; later calls return the cached id without reading the slot.
     */
    private String fetchNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 4, target, 1);
            if (TextUtils.isEmpty(nativePosId)){
                NSLog.i("ad", "\u539f\u751f\u89c6\u9891\u5e7f\u544a\uff08\u81ea\u6e32\u67d3\uff09ID\u7a7a 1->4-> null");
            }else{

                // 获取屏幕方向,广告位的配置优先
                AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 2);
                if (slot != null){
                    orientation = slot.getOrientation();
                }

            }
        }
        return nativePosId;
    }

    // 抛出受检异常而无需声明 throws
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at runtime, so the original exception is
        // thrown unchanged. The declared RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * An inner class, so it reads and updates the outer fields directly. It is created both by
     * loadAd and by the rewarded-video fallback.
     */
    class NativeAdCallback implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onNoAD(AdError error) {

            if (isReport) {
                String posId = fetchNativePosId(activity);
                ReportUtil.reportRequestError(activity, 1, 4, posId, error.getErrorMsg());
            }

            // nativeLoadCount holds the attempts made so far. At 1 or 2 another attempt is
            // scheduled; at 3 the error goes to the listener and nothing more is posted.
            if (nativeLoadCount >= 3) {

                Exception errorEx = new Exception(error.getErrorCode() + "," + error.getErrorMsg());
                NSLog.e("ad","adrewardnative.onNoAD", errorEx );

                if (null != listener) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                handler.removeCallbacks(loadRetryTask);
                handler.postDelayed(loadRetryTask, retryDelay);
            }
        }

        /**
         * Marks the ad loaded and stops any pending retry before choosing an entry, preferring
         * pattern type 2 and otherwise taking the first.
         */
        @Override
        public void onADLoaded(List<NativeMediaADData> list) {
            nativeAdData = null;

            adLoaded = true;

            if (isReport) {
                String posId = fetchNativePosId(activity);
                ReportUtil.reportRequestSucc(activity, 1, 4, posId);
            }

            handler.removeCallbacks(loadRetryTask);

            // A new key for each load, so broadcasts tied to an earlier ad carry a different
            // action.
            actionKey = "k_" + System.currentTimeMillis();

            loadTime = System.currentTimeMillis();

            // 优先选用视频类型的广告
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getAdPatternType() == 2) {
                    nativeAdData = list.get(j);
                    break;
                }
            }
            if (nativeAdData == null) {
                nativeAdData = list.get(0);
            }

            // Only a pattern type 2 ad has its video preloaded; onADVideoLoaded broadcasts on
            // actionKey.
            if (nativeAdData.getAdPatternType() == 2) {

                nativeAdData.preLoadVideo();

            }

            // Success is reported only while nativeMediaAd is still set.
            if (null!=listener && null!=nativeMediaAd) {
                listener.onSuccess();
            }
        }

        @Override
        public void onADStatusChanged(NativeMediaADData adData) {
            // Logs every status change except an app ad with status 4. For app ads, the status is
            // broadcast on actionKey whenever the activity is set.
            if (!(adData.isAPP() && adData.getAPPStatus() == 4)) {
                NSLog.d("ad", TsUtil.getNativeADSts(adData));
            }

            if (adData.isAPP()) {
                Intent intent = new Intent();
                intent.putExtra("appstatus",adData.getAPPStatus());
                intent.setAction(actionKey);
                if (activity != null) activity.sendBroadcast(intent);
            }
        }

        @Override
        public void onADError(NativeMediaADData adData, AdError error) {
            // Follows the same attempt rule as onNoAD. Here, though, the listener hears the error
            // only while nativeMediaAd is still set.
            handler.removeCallbacks(loadRetryTask);

            if (isReport) {
                String posId = fetchNativePosId(activity);
                ReportUtil.reportRequestError(activity, 1, 4, posId, error.getErrorMsg());
            }

            if (nativeLoadCount >= 3) {
                if (null != listener && null!=nativeMediaAd) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }

                Exception errorEx = (error==null?new Exception("\u66dd\u5149\u9519\u8bef"):new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                NSLog.e("ad","adrewardnative.onADError", errorEx );
            } else {
                handler.postDelayed(loadRetryTask, retryDelay);
            }
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData nativeAdData) {

            NSLog.i("ad", "\u89c6\u9891\u7d20\u6750\u52a0\u8f7d\u5b8c\u6210");

            Intent intent = new Intent();
            intent.setAction(actionKey);
            if(activity != null)
                activity.sendBroadcast(intent);
        }

        @Override
        public void onADExposure(NativeMediaADData nativeAdData) {
            NSLog.i("ad", "\u5e7f\u544a\u66dd\u5149");
        }

        @Override
        public void onADClicked(NativeMediaADData nativeAdData) {
            NSLog.i("ad", "\u5e7f\u544a\u70b9\u51fb");
            if (isReport) {
                String posId = fetchNativePosId(activity);
                ReportUtil.reportClick(activity, 1, 4, posId);
            }
        }
    }

    class RewardVideoCallback implements RewardVideoADListener {

        @Override
        public void onADLoad() {

            // Clearing nativeAdData makes showAd take the rewarded-video path.
            adLoaded = true;
            nativeAdData = null;

            handler.removeCallbacks(loadRetryTask);

            if (isReport) {
                String posId = fetchRewardPosId(activity);
                ReportUtil.reportRequestSucc(activity, 1, 8, posId);
            }

            if (null != listener) {
                listener.onSuccess();
            }
        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onADShow() {
            NSLog.d("ad", "\u6fc0\u52b1\u5e7f\u544a\u663e\u793a");
        }

        @Override
        public void onADExpose() {
            NSLog.d("ad", "\u6fc0\u52b1\u5e7f\u544a\u66dd\u5149");
        }

        @Override
        public void onReward() {
            NSLog.i("ad", "\u6fc0\u52b1\u5e7f\u544a\u6fc0\u52b1\u53d1\u653e");

            // The reward, and the close below, reach the listener only while rewardVideoAd is set.
            // After a fallback to native they are not forwarded.
            if (null != rewardVideoAd && null != listener) {
                listener.onReward();
            }
        }

        @Override
        public void onADClick() {

            if (isReport) {
                String posId = fetchRewardPosId(activity);
                ReportUtil.reportClick(activity, 1, 8, posId);
            }
        }

        @Override
        public void onVideoComplete() {
            NSLog.d("ad", "\u6fc0\u52b1\u5e7f\u544a\u64ad\u653e\u5b8c\u6210");
        }

        @Override
        public void onADClose() {
            if (null != rewardVideoAd && null != listener) {
                listener.onClose();
            }
        }

        @Override
        public void onError(AdError error) {

            if (isReport) {
                String posId = fetchRewardPosId(activity);
                ReportUtil.reportRequestError(activity, 1, 8, posId, error.getErrorMsg());
            }

            // After a successful load, an error goes straight to the listener with no retry.
            // Before a load, the attempt count decides whether to retry or give up.
            if (adLoaded) {
                Exception errorEx = (error==null?new Exception("\u66dd\u5149\u9519\u8bef"):new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                NSLog.e("ad","adrewardnative.onADError", errorEx );

                if (null != listener) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                // At rewardLoadCount 1 or 2 a retry is posted; at 3 the rewarded position is
                // abandoned.
                if (rewardLoadCount < 3) {
                    handler.removeCallbacks(loadRetryTask);
                    handler.postDelayed(loadRetryTask, retryDelay);
                } else {
                    NSLog.e("ad","adrewardnative.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg() + " ->" ));

                    handler.removeCallbacks(loadRetryTask);

                    // 激励视频多次失败后改用原生视频广告
                    String pos = fetchNativePosId(activity);
                    // Without a native id, the rewarded error goes to the listener. Otherwise the
                    // rewarded object is dropped and a native load starts at once with its counter
                    // reset to 1, giving it its own three attempts.
                    if (TextUtils.isEmpty(pos)) {
                        if (null != listener) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    } else {
                        rewardVideoAd = null;

                        nativeLoadCount = 1;
                        nativeMediaAd = new NativeMediaAD(activity,
                                ADShow.getInstance().getAppId(activity, 4, target, 1), pos,
                                new NativeAdCallback());

                        nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
                        if (isReport) {
                            String posId = fetchNativePosId(activity);
                            ReportUtil.reportRequest(activity, 1, 4, posId);
                        }
                        nativeMediaAd.loadAD(3);
                    }
                }
            }
        }
    }

}
