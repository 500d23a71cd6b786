/*
 * Requests native media ads for one placement and shows one of them as a paster view inside a
 * container. setup checks the Activity and the container, creates a NativeMediaAD wired to the
 * inner PasterListener, and can load at once. The listener's onADLoaded calls renderAd, which
 * prefers a video ad, picks a three-image or two-image view, attaches it and reports exposure;
 * onADVideoLoaded later binds the player, but only for the ad still shown. Lifecycle calls are
 * forwarded to the current view, and every ReportUtil call depends on the isReport flag read once
 * in setup.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaPaster;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative2I2T;
import com.calvoria.ij.h.view.AdNative3I;
import com.calvoria.ij.h.view.AdNativePasterView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 视频贴片广告(广点通原生视频)
 */
public class MediaPaster extends ANativeMediaPaster {
    private Activity activity;
    private ViewGroup container;                // 广告容器
    private boolean isWindow;                   // 容器是否由本对象添加到界面
    private boolean autoPlay;                   // 视频素材加载完成后自动播放
    /**
     * Always at least 1, because both constructors map zero or negative counts to 1.
     */
    private int loadCount = 1;                  // 请求数量
    private boolean isVolumeOn;                 // 视频声音
    /**
     * Read once in setup; every ReportUtil call checks it.
     */
    private boolean isReport;
    private ADNativeMediaPasterListener listener;

    private NativeMediaAD nativeMediaAD;
    /**
     * Set by renderAd and cleared by clearAd, together with pasterView.
     */
    private NativeMediaADData adData;           // 当前展示的广告
    private AdNativePasterView pasterView;      // 当前展示的视图

    /**
     * Cached after the first non-empty lookup; an empty result is looked up again on the next
     * call.
     */
    private String posId = "";
    /**
     * Fixed target passed to ADShow for both the app id and the position id.
     */
    private String target = "GroupIndex";

    /**
     * @param container 广告容器
     * @param autoLoad  创建后立即加载
     * @param autoPlay  视频素材加载完成后自动播放
     * @param count     请求数量
     */
    public MediaPaster(Activity activity, ViewGroup container, boolean autoLoad, boolean autoPlay, int count,
                       ADNativeMediaPasterListener listener) {
        this.activity = activity;
        this.container = container;
        this.autoPlay = autoPlay;
        // For example, a count of 0 or -3 becomes 1, while 4 stays 4.
        this.loadCount = count <= 0 ? 1 : count;
        this.listener = listener;
        setup(autoLoad);
    }

    /**
     * @param width  宽(dp)
     * @param height 高(dp)
     */
    @Deprecated
    public MediaPaster(Activity activity, int width, int height, boolean autoLoad, boolean autoPlay, int count,
                       ADNativeMediaPasterListener listener) {
        this.activity = activity;
        this.autoPlay = autoPlay;
        this.loadCount = count <= 0 ? 1 : count;
        this.listener = listener;
        // With no Activity, no container is created and isWindow stays false.
        if (activity != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    width > 0 ? DeUtil.dip2px(activity, width) : ViewGroup.LayoutParams.MATCH_PARENT,
                    height > 0 ? DeUtil.dip2px(activity, height) : ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(activity);
            activity.addContentView(this.container, layoutParams);
            // Marks the container as added by this object, so destroy later detaches it from the
            // window.
            isWindow = true;
        }
        setup(autoLoad);
    }

    /**
     * 初始化广告组件
     */
    private void setup(boolean autoLoad) {
        // Must run before the SDK object is built. On an invalid Activity or a null container it
        // notifies the listener and throws out of the constructor.
        checkPreconditions();
        isReport = ADShow.isRt(activity);
        // The app id and the position id are both looked up for ad type 5 and this target.
        nativeMediaAD = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, target, 1),
                getPosId(activity), new PasterListener());
        nativeMediaAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (autoLoad) {
            loadAd();
        }
    }

    /**
     * Each failure is reported through onPlayError, logged, and then rethrown as a checked
     * Exception through sneakyThrow, so the constructors need no throws clause.
     */
    private void checkPreconditions() {
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onPlayError(new ADError(-1, "Activity is not running"));
                }
                Exception exception = new Exception("Activity is not running");
                NSLog.e("ad", "admediapaster.precondition", exception);
                throw exception;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onPlayError(new ADError(-1, "广告容器不能为null"));
                }
                Exception exception = new Exception("广告容器不能为null");
                NSLog.e("ad", "admediapaster.precondition", exception);
                throw exception;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void loadAd() {
        // An Activity that is no longer valid turns the load into an onPlayError callback instead
        // of a request.
        if (nativeMediaAD == null || !TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onPlayError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 5, getPosId(activity));
        }
        // Asks for loadCount ads; the result arrives in PasterListener.onADLoaded or onNoAD.
        nativeMediaAD.loadAD(loadCount);
    }

    @Override
    public void setVisible(boolean visible) {
        if (container != null) {
            // GONE rather than INVISIBLE, so the hidden container also gives up its layout space.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void destroy() {
        clearAd();
        // The container is detached only when this object added it through the deprecated
        // constructor. A caller's own container stays in place, emptied of the paster view.
        if (isWindow && container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    /**
     * 清除并释放当前广告
     */
    private void clearAd() {
        if (pasterView != null) {
            // Playback is stopped before the view is removed and the reference dropped.
            pasterView.playStop();
            if (pasterView.getParent() != null) {
                ((ViewGroup) pasterView.getParent()).removeView(pasterView);
            }
            pasterView = null;
        }
        if (adData != null) {
            // Releases the SDK ad. Nulling adData makes later clicks and video-loaded callbacks
            // ignore it.
            adData.destroy();
            adData = null;
        }
    }

    @Override
    public void setVolumeOn(boolean on) {
        // Stored first so a video bound later in onADVideoLoaded starts with this setting. The
        // setting is applied at once only to a video (pattern 2) ad that is already playing.
        isVolumeOn = on;
        if (adData != null && adData.getAdPatternType() == 2 && adData.isPlaying()) {
            adData.setVolumeOn(on);
        }
    }

    @Override
    public void onResume() {
        if (pasterView != null) {
            pasterView.playResume();
        }
    }

    @Override
    public void onStop() {
        if (pasterView != null) {
            pasterView.playStop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (pasterView != null && newConfig != null) {
            // Re-lays out the media view for the new orientation.
            pasterView.setMediaViewLayoutParams(newConfig.orientation);
        }
    }

    /**
     * 加载完成后渲染，优先视频广告
     */
    private void renderAd(List<NativeMediaADData> list) {
        // The previous ad is released even when the new list is empty, so an empty result leaves
        // nothing on screen.
        clearAd();
        if (list == null || list.isEmpty() || !TsUtil.isValidActivity(activity)) {
            return;
        }
        NativeMediaADData ad = list.get(0);
        // Pattern type 2 is video, and the first video ad wins; with none, the first ad of any
        // type is used. For example, types [1, 3, 2] pick the ad at index 2.
        for (NativeMediaADData item : list) {
            if (item.getAdPatternType() == 2) {
                ad = item;
                break;
            }
        }
        adData = ad;

        // 3: 三图广告
        if (ad.getAdPatternType() == 3) {
            pasterView = new AdNative3I(activity);
            pasterView.setImages(ad.getImgList());
        } else {
            pasterView = new AdNative2I2T(activity);
            if (ad.getAdPatternType() == 2) {
                pasterView.setMediaImage(ad.getImgUrl());
            } else {
                pasterView.setBigImage(ad.getImgUrl());
            }
        }
        // 视频广告播放结束后显示关闭按钮
        pasterView.setDelayShowClosed(ad.getAdPatternType() == 2 ? -1 : 0);
        pasterView.setMediaViewLayoutParams(activity.getResources().getConfiguration().orientation);
        // The close button tears down the whole paster, including the container when this object
        // added it.
        pasterView.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });
        // A tap goes to whichever ad is current at that moment and is ignored after clearAd.
        pasterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adData != null) {
                    adData.onClicked(v);
                }
            }
        });

        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        // The paster view fills the container, which is made visible first if it was hidden.
        container.addView(pasterView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 曝光上报
        ad.onExposured(pasterView);
        if (isReport) {
            ReportUtil.reportExposured(activity, 1, 5, getPosId(activity));
        }
        // Only video ads preload; the SDK then calls onADVideoLoaded, which binds the player.
        if (ad.getAdPatternType() == 2) {
            // 预加载视频素材
            ad.preLoadVideo();
        }
    }

    private String getPosId(Context context) {
        // For example, an empty lookup logs an error and returns an empty string, and the next
        // call tries again.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "视频贴片广告ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    /**
     * The generic cast lets a checked Throwable leave unchecked. The method never returns; its
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * 广告监听器
     */
    class PasterListener implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onNoAD(AdError error) {
            // Logs the SDK error, reports the failed request, and forwards the SDK code and
            // message to onPlayError.
            NSLog.e("ad", "admediapaster.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 5, getPosId(activity), error.getErrorMsg());
            }
            if (listener != null) {
                listener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        @Override
        public void onADLoaded(List<NativeMediaADData> list) {
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 5, getPosId(activity));
            }
            // The request is reported as successful before rendering, even when the list turns out
            // empty.
            renderAd(list);
        }

        @Override
        public void onADStatusChanged(NativeMediaADData ad) {
            // Logs the status of every ad except an app ad whose status is 4.
            if (!(ad.isAPP() && ad.getAPPStatus() == 4)) {
                NSLog.d("ad", TsUtil.getNativeADSts(ad));
            }
        }

        @Override
        public void onADError(NativeMediaADData ad, AdError error) {
            NSLog.e("ad", "admediapaster.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            // A null error is only logged, and the listener is not called.
            if (listener != null && error != null) {
                listener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        /**
         * 视频素材加载完成后绑定媒体视图
         */
        @Override
        public void onADVideoLoaded(NativeMediaADData ad) {
            NSLog.i("ad", "视频素材加载完成");
            // Comparing with adData drops callbacks for an ad that was replaced or cleared, and
            // for the case where no view exists.
            if (pasterView != null && ad == adData) {
                pasterView.bindMediaView(ad, autoPlay, isVolumeOn, false, listener);
            }
        }

        @Override
        public void onADExposure(NativeMediaADData ad) {
        }

        @Override
        public void onADClicked(NativeMediaADData ad) {
            // Only logs and reports here; the SDK click itself is triggered by the view's click
            // listener in renderAd.
            NSLog.i("ad", "广告点击");
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 5, getPosId(activity));
            }
        }
    }
}
