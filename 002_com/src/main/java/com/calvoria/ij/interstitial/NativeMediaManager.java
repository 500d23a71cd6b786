/*
 * Builds self-rendered views for native ads inside a container and controls their lifetime. Each
 * constructor fills the shared fields and then calls setupContainer, which checks preconditions,
 * creates the NativeMediaAD with a NativeMediaListener and posts a load 100 ms later. When ads
 * arrive, onADLoaded calls renderAds, which makes one custom view per supported ad and stores it
 * in adViews under that ad's position in adDataList. Video-loaded callbacks, scroll events and
 * close clicks all find an ad or view through that shared position. destroy and the close listener
 * tear views down, and onResume and onStop pass playback state on to every stored view.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMedia;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.calvoria.ij.h.view.IAdNativeCustom;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原生视频管理器
 */
public class NativeMediaManager extends ANativeMedia {
    /**
     * Stays null until setupContainer gets past its precondition check; until then loadAd does
     * nothing.
     */
    private NativeMediaAD nativeMediaAD;

    // 代码位置ID
    private String posId = "";

    // 广告视图集合
    private Map<Integer, IAdNativeCustom> adViews = new HashMap<>();

    // 广告数据集合
    private List<NativeMediaADData> adDataList = new ArrayList<>();

    // 广告位标识
    private String posIdKey = "NativeVideoPosID";

    private NativeMediaManager() {
    }

    /**
     * constructor
     *
     * @param parent                广告容器
     * @param isVisible             是否可见
     * @param canClosed             是否允许关闭
     * @param loadCount             请求数量
     */
    public NativeMediaManager(Activity activity, ViewGroup parent, boolean isVisible, boolean canClosed, boolean useDefaultController,
                              int loadCount, ADNativeMediaListener listener) {
        // Runs on the fresh, empty state: clearAds finds an empty list and container is still
        // null, and any exception is only printed.
        try {
            this.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = isVisible;
        this.useDefaultController = useDefaultController;
        // 广告容器
        this.container = parent;
        // Clamps the request size to at least one, so -3 becomes 1 and 5 stays 5; the delayed load
        // in setupContainer uses this value.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        // Throws out of the constructor if activity or parent is null, because checkPreconditions
        // rethrows its exception.
        this.setupContainer(this.container);
    }

    /**
     * constructor
     *
     * @param leftMargin            左边距
     * @param topMargin             上边距
     * @param isVisible             是否可见
     * @param canClosed             是否允许关闭
     * @param loadCount             请求数量
     */
    @Deprecated
    public NativeMediaManager(Activity activity, int leftMargin, int topMargin, boolean isVisible, boolean canClosed, boolean useDefaultController,
                              int loadCount, ADNativeMediaListener listener) {
        try {
            this.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = isVisible;
        this.useDefaultController = useDefaultController;
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        if (this.activity != null) {
            // The created container wraps its content, is centred, and converts the given dp
            // margins to pixels with DeUtil.dip2px before it is added over the activity's content.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = DeUtil.dip2px(activity, topMargin);
            layoutParams.leftMargin = DeUtil.dip2px(activity, leftMargin);
            layoutParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(activity);
            this.activity.addContentView(this.container, layoutParams);
            // Window mode makes destroy detach this container from its parent and makes renderAds
            // wrap several ads in a ScrollView. If activity is null, container stays null and
            // setupContainer throws.
            isWindow = true;
        }
        this.setupContainer(this.container);

    }

    /**
     * 初始化广告组件并延迟加载广告
     */
    private void setupContainer(ViewGroup parent) {
        // A null activity or container throws out of here; an empty position id is only reported
        // to the listener.
        checkPreconditions();
        String posId = getPosId(activity);
        // 初始化广告组件
        nativeMediaAD = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), posId, new NativeMediaListener());
        // 设置下载类广告点击后是否需要弹出二次确认框
        nativeMediaAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // 初始禁止显示
        if (!autoShow) {
            // Hidden only until ads render: renderAds sets the container back to VISIBLE as soon
            // as data arrives.
            this.setVisible(false);
        }

        // The request is posted to the container's message queue with a 100 ms delay, so it runs
        // after the constructor has returned rather than inside it.
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * Clamps the request size to at least one ad; it does nothing if the SDK object was never
     * created.
     */
    @Override
    public void loadAd(int loadCount) {
        if (nativeMediaAD != null) {
            // 请求数量，一次拉取广告的数量
            nativeMediaAD.loadAD(loadCount > 0 ? loadCount : 1);
        }
    }

    /**
     * 设置广告容器是否可见
     */
    @Override
    public void setVisible(boolean visible) {
        if (container != null) {
            // GONE rather than INVISIBLE, so a hidden container takes up no layout space.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 销毁释放资源
     */
    @Override
    public void destroy() {
        // Ad data is destroyed first. The container object itself is kept, so setVisible still
        // works afterwards, and only a window-mode container is removed from its parent.
        clearAds();
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup _parent = (ViewGroup) container.getParent();
                    if (_parent != null) {
                        _parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        }
    }

    @Override
    public void setVolumeOn(boolean isVolumeOn) {
        // The stored flag is also used by bindVideoView for videos bound later. Here, only
        // pattern-type-2 items that are playing right now change volume.
        this.isVolumeOn = isVolumeOn;
        if (adDataList != null) {
            for (NativeMediaADData item : adDataList) {
                // 2: 视频广告
                if (item != null && item.getAdPatternType() == 2 && item.isPlaying()) {
                    item.setVolumeOn(this.isVolumeOn);
                }
            }
        }
    }

    /**
     * 清除并释放广告资源
     */
    private synchronized void clearAds() {
        // Synchronized on the manager like renderAds, so a clear and a render never interleave.
        // Each item is destroyed, then both the list and the view map are emptied; any exception
        // is only logged.
        if (adDataList != null) {
            try {
                for (NativeMediaADData item : adDataList) {
                    if (item != null) {
                        item.destroy();
                        item = null;
                    }
                }
                adDataList.clear();
                adViews.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * activity resume
     */
    @Override
    public void onResume() {
        // Each rendered view gets playResume; an empty map, before any render or after destroy,
        // does nothing.
        if (!adViews.isEmpty()) {
            for (IAdNativeCustom item : adViews.values()) {
                item.playResume();
            }
        }
    }

    /**
     * activity stop
     */
    @Override
    public void onStop() {
        // Each rendered view gets playStop, mirroring onResume.
        if (!adViews.isEmpty()) {
            for (IAdNativeCustom item : adViews.values()) {
                item.playStop();
            }
        }
    }

    /**
     * A null activity and a null container are each reported to the listener and then thrown as a
     * checked Exception through sneakyThrow. An empty position id is only reported, not thrown.
     */
    private void checkPreconditions() {
        try {
            // activity不能为null
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception exception = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativeexpress.precondition", exception);
                throw exception;
            }

            // 判断container是否为null
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception exception = new Exception("广告容器不能为null");
                NSLog.e("ad", "adnativeexpress.precondition", exception);
                throw exception;
            }

            // 判断广告位ID
            String posId = getPosId(activity);
            if (posId == null || posId.length() == 0) {
                NSLog.i("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 加载完成后渲染
     */
    private synchronized void renderAds(final List<NativeMediaADData> nads) {
        // The previous batch is destroyed before the new one replaces it, so SDK items from an
        // earlier load are never left alive.
        clearAds();

        try {
            // When called from here, a precondition failure is caught by the catch at the end of
            // this method and logged, so nothing is rendered and onSuccess is not sent.
            checkPreconditions();

            if (container != null) {
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }

            if (container != null) {
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }

            adViews.clear();
            // The delivered items are copied into the existing list rather than keeping the SDK
            // list, so adDataList stays the same object that the listeners read.
            if (adDataList == null) {
                adDataList = nads;
            } else {
                adDataList.clear();
                adDataList.addAll(nads);
            }

            if (container != null) {
                LinearLayout layout = null;
                // 多条广告 插入到线性布局视图中
                if (adDataList.size() > 1) {
                    layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // In window mode a ScrollView inside the container carries its own scroll
                    // listener. When embedded, the container's nearest ScrollView ancestor is
                    // searched for instead.
                    if (isWindow) {
                        // 弹窗时添加到滚动视图中
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollExposureListener(scrollView));
                        scrollView.addView(layout, layoutParams);
                    } else {
                        registerScrollListener(container);
                        container.addView(layout, layoutParams);
                    }
                }

                // The loop index i becomes the ad's key in adViews, so it must match the ad's
                // position in adDataList.
                for (int i = 0; i < adDataList.size(); i++) {
                    ViewGroup mediaView = null;
                    NativeMediaADData ad = adDataList.get(i);
                    // 3: 三图广告
                    if (ad.getAdPatternType() == 3) {
                        AdNative3Image threeImageView = new AdNative3Image(activity);
                        // 设置描述信息
                        threeImageView.setText(ad.getDesc());
                        // 设置标题
                        threeImageView.setTitle(ad.getTitle());
                        // 设置图片
                        threeImageView.setImages(ad.getImgList());
                        // 设置关闭按钮
                        threeImageView.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        // A close listener is attached only when closing is allowed; otherwise the
                        // button is hidden and has no handler.
                        threeImageView.buttonView.setOnClickListener(canClosed ? new AdCloseListener(threeImageView, ad) : null);
                        mediaView = threeImageView;

                    // 2: 视频广告, 1: 双图双文广告
                    } else if (ad.getAdPatternType() == 2 || ad.getAdPatternType() == 1) {
                        // Pattern types 2 and 1 share this view and start by showing the static
                        // image. For type 2, bindVideoView later hands the ad to the view's media
                        // binding once the video is ready.
                        AdNative2Image2Text twoImageTextView = new AdNative2Image2Text(activity);
                        // 设置描述信息
                        twoImageTextView.setText(ad.getDesc());
                        // 设置标题
                        twoImageTextView.setTitle(ad.getTitle());
                        // 设置图片
                        twoImageTextView.setMediaImage(ad.getImgUrl());

                        // 设置logo
                        twoImageTextView.setLogoImage(ad.getIconUrl());

                        // 隐藏媒体视图，显示图片视图
                        twoImageTextView.mediaView.setVisibility(View.GONE);
                        twoImageTextView.imageView.setVisibility(View.VISIBLE);

                        // 设置关闭按钮
                        twoImageTextView.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        twoImageTextView.buttonView.setOnClickListener(canClosed ? new AdCloseListener(twoImageTextView, ad) : null);
                        mediaView = twoImageTextView;
                    // 4: 单图双文广告
                    } else if (ad.getAdPatternType() == 4) {
                        AdNative1Image2Text oneImageTextView = new AdNative1Image2Text(activity);
                        // 设置logo
                        oneImageTextView.setLogoImage(ad.getIconUrl());
                        // 设置标题
                        oneImageTextView.setTitle(ad.getTitle());
                        // 设置描述信息
                        oneImageTextView.setText(ad.getDesc());

                        // 设置关闭按钮
                        oneImageTextView.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        oneImageTextView.buttonView.setOnClickListener(canClosed ? new AdCloseListener(oneImageTextView, ad) : null);
                        mediaView = oneImageTextView;

                    }

                    // A pattern type not matched above leaves mediaView null: no view, no adViews
                    // entry and no exposure. The ad still stays in adDataList, so for types [3, 7,
                    // 2] the keys are 0 and 2.
                    if (mediaView != null) {
                        adViews.put(i, (IAdNativeCustom) mediaView);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (layout == null) {
                            container.addView(mediaView, layoutParams);
                        } else {
                            layout.addView(mediaView, layoutParams);
                        }

                        // 曝光上报
                        ad.onExposured(mediaView);
                        // 设置监听回调
                        mediaView.setOnClickListener(new AdClickListener(ad));
                    }

                    // Only pattern type 2 preloads its video; its onADVideoLoaded callback then
                    // reaches bindVideoView.
                    if (ad.getAdPatternType() == 2) {
                        // 预加载视频素材
                        ad.preLoadVideo();
                    }
                }

                // Sent once every ad has been processed, even if no ad matched a supported pattern
                // type.
                if (listener != null && nativeMediaAD != null) {
                    listener.onSuccess();
                }
            } else {
                // Reports a missing container and tears down whatever state is left.
                if (listener != null && nativeMediaAD != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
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
     * 注册滚动监听
     */
    private void registerScrollListener(ViewGroup parent) {
        // Stops when there is no container or when its parent is not a ViewGroup, i.e. the top of
        // the view hierarchy is reached without finding a ScrollView.
        if (parent == null || !(parent.getParent() instanceof ViewGroup)) {
            return;
        }
        // The first ScrollView ancestor gets the listener; otherwise the search climbs one level
        // per recursive call.
        if (parent.getParent() instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) parent.getParent();
            // 滚动时处理视频的播放和暂停
            ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
            viewTreeObserver.addOnScrollChangedListener(new ScrollExposureListener(scrollView));
        } else {
            registerScrollListener((ViewGroup) parent.getParent());
        }
    }

    /**
     * 视频素材加载完成后绑定媒体视图
     */
    private void bindVideoView(NativeMediaADData ad) {
        // indexOf compares with equals. An ad that is no longer in the current list, for example
        // after a new render or a close, is ignored.
        if (adDataList == null || adViews == null) {
            return;
        }
        int index = adDataList.indexOf(ad);
        // Passes the current isVolumeOn and useDefaultController values, so volume changes made
        // before the video loaded take effect here.
        if (index != -1 && adViews.get(index) != null) {
            adViews.get(index).bindMediaView(ad, true, isVolumeOn, useDefaultController);
        }
    }

    private String getPosId(Context context) {
        // The id is looked up only while the cached field is empty, so a failed lookup is retried
        // on the next call.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * 广告监听器
     */
    class NativeMediaListener implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onNoAD(AdError error) {
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedia.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        /**
         * 广告数据加载完成
         */
        @Override
        public void onADLoaded(List<NativeMediaADData> nads) {
            // Renders the whole delivered batch, replacing any views from an earlier load.
            renderAds(nads);
        }

        /**
         * 广告状态变更
         */
        @Override
        public void onADStatusChanged(NativeMediaADData nad) {
            // Logs the SDK status text except for an app ad whose status is 4.
            if (!(nad.isAPP() && nad.getAPPStatus() == 4)) {
                NSLog.d("ad", TsUtil.getNativeADSts(nad));
            }
        }

        /**
         * 广告点击回调
         */
        @Override
        public void onADClicked(NativeMediaADData nad) {
            NSLog.i("ad", "广告点击");
        }

        /**
         * 广告加载异常
         */
        @Override
        public void onADError(NativeMediaADData nad, AdError adError) {
            if (listener != null && nativeMediaAD!= null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedia.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * 视频素材加载完成
         */
        @Override
        public void onADVideoLoaded(NativeMediaADData nad) {
            NSLog.i("ad", "视频素材加载完成");
            // Swaps the loaded video into the view that renderAds created for this ad.
            bindVideoView(nad);
        }

        /**
         * 广告曝光回调
         */
        @Override
        public void onADExposure(NativeMediaADData nad) {

        }
    }

    /**
     * 广告关闭点击监听器
     */
    class AdCloseListener implements View.OnClickListener {
        /**
         * closeTarget is the ad's own rendered view, which is removed when that ad is closed.
         */
        private ViewGroup closeTarget;
        private NativeMediaADData adData;

        private AdCloseListener(ViewGroup closeTarget, NativeMediaADData adData) {
            this.closeTarget = closeTarget;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            try {
                if (closeTarget != null && adDataList != null && adData != null) {
                    // The index is taken before removal, so the listener gets the position the ad
                    // had when clicked; closing the second of three ads reports 1.
                    int removedIndex = adDataList.indexOf(adData);
                    if (listener != null) {
                        listener.onClose(removedIndex, closeTarget);
                    }
                    // 移除子广告位
                    if (adDataList.remove(adData)) {
                        // adViews is replaced by TsUtil.shiftPositions using the removed index.
                        // Its keys must keep matching the shortened adDataList for bindVideoView
                        // to find the right view.
                        adViews = TsUtil.shiftPositions(adViews, removedIndex);
                        // Closing the last remaining ad destroys the whole container instead of
                        // removing just one view.
                        if (adDataList.size() == 0) {
                            // 销毁
                            destroy();
                        } else {
                            // Otherwise only this ad's view is removed from its parent, which is
                            // either the LinearLayout or the container.
                            ViewGroup _parent = (ViewGroup) closeTarget.getParent();
                            if (_parent.getChildCount() > 0) {
                                _parent.removeView(closeTarget);
                            } else {
                                // 当没有子广告位时，移除父容器
                                destroy();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure while closing destroys every ad and view, so a partial layout is not
                // left behind.
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 广告点击监听器
     */
    class AdClickListener implements View.OnClickListener {
        private NativeMediaADData adData;

        private AdClickListener(NativeMediaADData adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (adData != null) {
                // Passes the clicked view to the SDK's click handling for this ad.
                adData.onClicked(v);
            }
        }
    }

    /**
     * 滚动曝光监听器
     */
    class ScrollExposureListener implements ViewTreeObserver.OnScrollChangedListener {
        private ScrollView scrollView;

        private ScrollExposureListener(ScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void onScrollChanged() {
            // Runs on every scroll change of the observed ScrollView. Each video ad (pattern type
            // 2) gets its list index and the scroll view; other types are skipped, and exceptions
            // are only printed.
            if (adDataList == null) {
                return;
            }
            try {
                NativeMediaADData ad;
                for (int i = 0; i < adDataList.size(); i++) {
                    ad = adDataList.get(i);
                    if (ad != null && ad.getAdPatternType() == 2) {
                        // 滚动事件回调 处理视频的播放和暂停
                        ad.onScroll(i, scrollView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
