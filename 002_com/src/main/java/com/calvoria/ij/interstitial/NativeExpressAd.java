/*
 * Loads template native ads through the SDK's NativeExpressAD and places the returned views in a
 * container on screen. That container is either supplied by the caller or is a FrameLayout laid
 * over the activity's content. Both public constructors go through a setup method, which tears
 * down any earlier ads, stores the settings in inherited fields and calls initAdView. initAdView
 * checks preconditions, builds the loader and posts the first load 100 ms later. The SDK answers
 * on ExpressAdListener: loaded views go through addAdViews, which lays them out and renders them,
 * and a close either removes views or rebuilds the whole ad in place, depending on canClosed.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpress;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class NativeExpressAd extends ANativeExpress {

    /**
     * Reads the outer object's current fields on every callback, so it always acts on the latest
     * setup's activity, container and listener.
     */
    class ExpressAdListener implements NativeExpressAD.NativeExpressADListener {

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            // The whole batch is handed over at once, and addAdViews replaces any views already
            // shown rather than appending to them.
            addAdViews(list);
        }

        @Override
        public void onRenderFail(NativeExpressADView view) {
            // The caller hears of a render failure only while a loader exists, but the failure is
            // logged in every case.
            if (listener != null && null != nativeExpressAD) {
                listener.onError(new ADError(-1, "渲染广告失败"));
            }
            NSLog.e("ad", "adnativeexpress.onRenderFail", new Exception("渲染广告失败"));
        }

        @Override
        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADExposure(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClicked(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClosed(NativeExpressADView nativeExpressADView) {
            // The close is reported before any cleanup below, and only while an activity is held.
            if (null != listener && null != activity)
                listener.onClose(nativeExpressADView);
            // Removal happens when closing is allowed or when no activity is left to rebuild with;
            // otherwise the ad is rebuilt in place.
            if (canClosed || activity == null) {
                try {
                    if (adViews != null) {
                        // If the view was tracked and was the last one, everything is destroyed;
                        // if others remain, only this view is detached; an untracked view triggers
                        // a full destroy. For example, with three views loaded, closing one leaves
                        // two and removes just that child.
                        if (adViews.remove(nativeExpressADView)) {
                            if (adViews.size() == 0) {
                                destroy();
                            } else {
                                // A view with no parent throws here and falls into the catch
                                // below, which destroys everything.
                                ViewGroup viewGroup = (ViewGroup) nativeExpressADView.getParent();
                                if (viewGroup.getChildCount() > 0) {
                                    viewGroup.removeView(nativeExpressADView);
                                } else {
                                    destroy();
                                }
                            }
                        } else {
                            destroy();
                        }
                    } else {
                        destroy();
                    }
                } catch (Exception e) {
                    try {
                        destroy();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // Not closable: reload the ad in the same place
                if (isWindow && null != activity) {
                    try {
                        // Window mode is rebuilt from the stored margins; setupWindowAd destroys
                        // the current overlay container and adds a fresh FrameLayout to the
                        // activity.
                        setupWindowAd(activity, width, height, leftMargin, topMargin,
                                autoShow, isVideo, loadCount, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (container != null) {
                    try {
                        // An embedded ad is reloaded into the same caller-supplied container with
                        // the stored settings.
                        setupAd(activity, width, height, container, autoShow, isVideo, loadCount, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // With neither a window nor a container there is nothing to reload into,
                        // so the ad is torn down.
                        destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                // The SDK's error code and message are passed through unchanged.
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativeexpress.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }
    }


    private String posIdKey = "NativeExpressPosID";

    private String videoPosIdKey = "NativeExpressSupportVideoPosID";

    /**
     * Loader built by initAdView; it is replaced on every setup and is what loadAd calls.
     */
    private NativeExpressAD nativeExpressAD;

    /**
     * Views from the latest successful load, in display order; filled by addAdViews and emptied by
     * destroyViews.
     */
    private List<NativeExpressADView> adViews = new ArrayList<>();

    /**
     * Cached slot ids, fetched on first use; an empty value means not yet fetched or not
     * available.
     */
    private String posId = "";

    private String videoPosId = "";

    private NativeExpressAd() {
    }

    /**
     * Embeds the ad into a container owned by the caller, and loading starts shortly after
     * construction.
     */
    public NativeExpressAd(Activity activity, int width, int height, ViewGroup container,
                           boolean autoShow, boolean isVideo,
                           int loadCount, ADNativeExpressListener listener) {
        setupAd(activity, width, height, container, autoShow, isVideo, loadCount, listener);
    }

    private void setupAd(Activity activity, int width, int height, ViewGroup container,
                         boolean autoShow, boolean isVideo,
                         int loadCount, ADNativeExpressListener listener) {
        try {
            // Earlier views are destroyed first, so a rebuild triggered from onADClosed does not
            // stack new ads on old ones.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.isVideo = isVideo;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        // A count of zero or below becomes 1; for example, -3 loads one ad.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        initAdView(container);
    }

    @Deprecated
    public NativeExpressAd(Activity activity,
                           int width, int height,
                           int leftMargin, int topMargin,
                           boolean autoShow, boolean isVideo,
                           int loadCount, ADNativeExpressListener listener) {
        // Overlays the ad on the activity's content at the given margins instead of using a caller
        // container.
        setupWindowAd(activity, width, height, leftMargin, topMargin,
                autoShow, isVideo, loadCount, listener);
    }

    private void setupWindowAd(Activity activity,
                               int width, int height,
                               int leftMargin, int topMargin,
                               boolean autoShow, boolean isVideo,
                               int loadCount, ADNativeExpressListener listener) {
        try {
            // destroy runs while the old container is still assigned, so the previous overlay, if
            // any, is detached from the activity first.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.isVideo = isVideo;
        this.activity = activity;
        this.autoShow = autoShow;
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are taken in dp and converted to pixels; width and height are passed to
            // ADSize as given.
            params.topMargin = DeUtil.dip2px(activity, topMargin);
            params.leftMargin = DeUtil.dip2px(activity, leftMargin);
            params.gravity = Gravity.CENTER;
            // A new FrameLayout is made on every setup, so repeated rebuilds depend on the destroy
            // above to remove the previous one.
            container = new FrameLayout(activity);
            this.activity.addContentView(container, params);
            // isWindow makes destroy detach this container from its parent and makes addAdViews
            // wrap several ads in a ScrollView.
            isWindow = true;
        }
        // With a null activity no container is made, and checkPreconditions reports the problem
        // and throws.
        initAdView(container);
    }

    private void initAdView(ViewGroup container) {
        // Throws through SneakyThrows when the activity or container is null, so nothing below
        // runs; an empty slot id is only reported.
        checkPreconditions();
        // The video flag selects both the slot id and the key used to look up the app id.
        String posId = isVideo ? getVideoPosId(activity) : getPosId(activity);
        nativeExpressAD = new NativeExpressAD(
                activity,
                createAdSize(),
                ADShow.getInstance().getAppId(activity, isVideo ? 6 : 3, "GroupIndex", 1),
                posId,
                new ExpressAdListener());
        // Video ads autoplay on Wi-Fi only, and with sound.
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false)
                .build());
        nativeExpressAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // The container stays hidden only until ads arrive, because addAdViews makes it visible
        // again.
        if (!autoShow) {
            setVisible(false);
        }
        // The load is posted to the container's handler 100 ms later instead of running inline,
        // and it uses the stored loadCount.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100L);
    }

    private ADSize createAdSize() {
        return new ADSize(width, height);
    }

    /**
     * Stores the size for later loads and applies it to each view already shown; an exception
     * stops the loop and is only logged.
     */
    @Override
    public synchronized void setAdSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (adViews != null) {
            try {
                for (NativeExpressADView adView :
                        adViews) {
                    if (adView != null) {
                        adView.setAdSize(createAdSize());
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "setAdSize", e);
            }
        }
    }

    @Override
    public void loadAd(int loadCount) {
        if (null != nativeExpressAD) {
            nativeExpressAD.loadAD(loadCount <= 0 ? 1 : loadCount);
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        if (container != null) {
            // GONE is used, so a hidden container also gives up its layout space.
            container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void destroy() {
        destroyViews();
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup viewGroup = (ViewGroup) container.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        }
    }

    /**
     * Synchronized with addAdViews and setAdSize, so a new batch cannot replace the list while it
     * is being destroyed.
     */
    private synchronized void destroyViews() {
        if (adViews != null) {
            try {
                for (NativeExpressADView adView :
                        adViews) {
                    if (adView != null) {
                        adView.destroy();
                        adView = null;
                    }
                }
                adViews.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    @SneakyThrows
    private void checkPreconditions() {
        Exception exception = null;
        if (activity == null) {
            if (null != listener)
                listener.onError(new ADError(-1, "Activity不能为null"));
            exception = new Exception("Activity不能为null");
            NSLog.e("ad", "adnativeexpress.precondition", exception);
            throw exception;
        }
        if (container == null) {
            if (null != listener)
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            exception = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativeexpress.precondition", exception);
            throw exception;
        }
        String posId = isVideo ? getVideoPosId(activity) : getPosId(activity);
        if (null == posId || posId.length() == 0) {
            NSLog.i("ad", "不支持的广告类型");
            if (null != listener)
                listener.onError(new ADError(-1, "不支持的广告类型"));
        }
    }

    /**
     * Swaps in a new batch: old views are destroyed, the container is cleared and shown, then each
     * new view is added and rendered. One ad goes straight into the container; two or more are
     * stacked in a vertical LinearLayout, placed inside a ScrollView in window mode. For example,
     * three ads in window mode give container, ScrollView, LinearLayout, three views. Success is
     * reported once rendering has started, not when it finishes.
     */
    private synchronized void addAdViews(List<NativeExpressADView> adList) {
        destroyViews();
        try {
            // A null activity or container throws here and lands in the catch at the end, so the
            // batch is dropped and only logged.
            checkPreconditions();
            if (null != container && container.getVisibility() != View.VISIBLE)
                container.setVisibility(View.VISIBLE);
            if (null != container && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // The SDK's views are copied into the existing list rather than the SDK's list being
            // kept.
            if (adViews == null) {
                adViews = adList;
            } else {
                adViews.clear();
                adViews.addAll(adList);
            }
            if (null != container) {
                LinearLayout linearLayout = null;
                if (adViews.size() > 1) {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(linearLayout, params);
                    } else {
                        container.addView(linearLayout, params);
                    }
                }
                for (NativeExpressADView adView :
                        adViews) {
                    // pattern type 2: video ad
                    if (adView.getBoundData().getAdPatternType() == 2) {
                        adView.setMediaListener(mediaListener);
                    }
                    if (linearLayout == null)
                        container.addView(adView);
                    else
                        linearLayout.addView(adView);
                    // Rendering starts only after the view is attached to the hierarchy.
                    adView.render();
                }
                if (null != listener && null != nativeExpressAD)
                    listener.onSuccess();
            } else {
                if (null != listener && null != nativeExpressAD)
                    listener.onError(new ADError(-1, "广告容器为null"));
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }

    }

    /**
     * Set only on video views. Every event is ignored except errors, which are logged with the
     * SDK's code and message, or with a generic message when no error object is given.
     */
    private NativeExpressMediaListener mediaListener = new NativeExpressMediaListener() {
        @Override
        public void onVideoInit(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoLoading(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {

        }

        @Override
        public void onVideoStart(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoPause(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoComplete(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {

            Exception exception = adError == null ? new Exception("视频播放失败") :
                    new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());
            NSLog.e("ad", "adnativeexpress.onVideoError", exception);
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

        }
    };

    /**
     * The id is fetched once and cached; an empty result is logged and fetched again on the next
     * call, because only a non-empty id stays cached.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 3, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId))
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->3-> null"));
        }
        return posId;
    }

    /**
     * Same caching as getPosId, using the video lookup key.
     */
    private String getVideoPosId(Context context) {
        if (TextUtils.isEmpty(videoPosId)) {
            videoPosId = ADShow.getInstance().getPOSID(context, 6, "GroupIndex", 1);
            if (TextUtils.isEmpty(videoPosId))
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->6-> null"));
        }
        return videoPosId;
    }

}
