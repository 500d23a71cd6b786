/*
 * Loads native ads through the ad SDK's NativeUnifiedAD and renders each returned ad into a
 * caller-supplied container, or into a white window-level FrameLayout it creates itself. A
 * constructor checks its inputs and builds the loader, then schedules loadAd on the container 100
 * ms later. AdLoadListener hands the results to showAds on the main thread. showAds picks a
 * template view per ad pattern type, wraps it in a NativeAdContainer, binds it and optionally adds
 * a close button. adDataList holds the currently bound ads and is shared by showAds, destroyAds
 * and each CloseClickListener, so destroy() releases both the views and the ad data.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告展示容器
 */
public class NativeCustomAd3 extends ANativeCustom {
    /**
     * Cached ad position ID, filled lazily by getPosId; while it stays empty every lookup retries.
     */
    private String posId = ""; // 广告位ID
    /**
     * Created once in setupAd with AdLoadListener as its callback; loadAd only requests when it is
     * non-null.
     */
    private NativeUnifiedAD unifiedAd; // 原生广告
    /**
     * Ads currently bound to views, in display order; closing an ad removes it here, and showAds
     * refills it wholesale on each load.
     */
    private List<NativeUnifiedADData> adDataList = new ArrayList<NativeUnifiedADData>();

    /**
     * Hidden so that every instance goes through a constructor that stores the activity and
     * listener and calls setupAd.
     */
    private NativeCustomAd3() {
        // not use
    }

    /**
     * Renders into the given container; width and height use the same -1, -2 or positive-dp
     * convention as the deprecated constructor below.
     */
    public NativeCustomAd3(Activity activity,
                          int width, int height, ViewGroup container,
                          boolean autoShow, boolean canClosed, int count,
                          String target, final ADNativeCustomListener listener) {
        try {
            // Wrapped so that a failure while tearing down cannot abort construction.
            destroy();
        }catch (Exception e){
            e.printStackTrace();
        }

        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        // A count of zero or less is raised to 1, e.g. count -3 loads one ad.
        this.loadCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        // Cached once here; every later report call checks this flag.
        isReport = ADShow.isRt(activity);
        setupAd(container);
    }

    /**
     * @param activity Activity
     * @param width    宽度(>0则取dp值，-1占满窗体，-2自适应）
     * @param height   高度(>0则取dp值，-1占满窗体，-2自适应）
     * @param autoShow 第一次请求成功后是否自动展示
     * @param listener 请求回调
     */
    @Deprecated
    public NativeCustomAd3(Activity activity,
                          int width, int height, int leftMargin, int topMargin,
                          boolean autoShow, boolean canClosed, int count,
                          String target, final ADNativeCustomListener listener) {
        try {
            destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        this.loadCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);

        // Without an activity no container is created, so setupAd's precondition check reports the
        // null activity and throws.
        if (null != this.activity) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DeUtil.dip2px(activity, topMargin);
            lp.leftMargin = DeUtil.dip2px(activity, leftMargin);
            lp.gravity = Gravity.CENTER;

            // A white, centered, wrap-content frame added on top of the activity content, offset
            // by the dp margins converted through DeUtil.dip2px.
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, lp);
            // Marks the container as owned by this object: destroy detaches it from its parent,
            // and a multi-ad list is wrapped in a ScrollView.
            isWindow = true;
        }

        setupAd(container);
    }

    /**
     * Needs activity, container, target and loadCount to be set already, which is why both
     * constructors call it last.
     */
    private void setupAd(ViewGroup container) {
        // Throws unchecked out of the constructor when the activity or container is null; an empty
        // position ID is only reported to the listener.
        checkPreconditions();
        String posId = getPosId(activity);
        unifiedAd = new NativeUnifiedAD(activity,
                ADShow.getInstance().getAppId(activity, 5, target,
                        1), posId, new AdLoadListener());
        // Queued on the container's message queue, so the first request runs on the UI thread
        // after construction returns.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100L);
    }

    @Override
    public void loadAd(int adCount) {
        // Hidden before the request so that, without autoShow, nothing appears until the caller
        // invokes setVisible(true).
        if (!autoShow) {
            setVisible(false);
        }
        if (unifiedAd != null) {
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 5, getPosId(activity));
            }
            // Same clamp as the constructor: 0 or a negative count requests a single ad.
            unifiedAd.loadData(adCount <= 0 ? 1 : adCount);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);

            // An exposure is reported on every call with visible true; showAds makes such a call
            // for each ad it renders when autoShow is set.
            if (visible && isReport) {
                ReportUtil.reportExposured(activity, 1, 5, getPosId(activity));
            }
        }
    }

    /**
     * Views are torn down first, and the finally block releases the ad data even when removing
     * views throws.
     */
    @Override
    public void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();

                // Only a container this object created is detached; a caller's container stays in
                // place, emptied.
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        } finally {
            destroyAds();
        }
    }

    /**
     * Shares its lock with showAds, so a teardown cannot interleave with a list being rebuilt.
     */
    private synchronized void destroyAds() {
        if (adDataList != null) {
            try {
                for (NativeUnifiedADData a : adDataList) {
                    if (a != null) {
                        a.destroy();
                        a = null;
                    }
                }
                // Leaves the list empty but non-null, which showAds depends on when it reuses the
                // same list.
                adDataList.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * 一些判空
     */
    private void checkPreconditions(){
        // Null activity or container is fatal: the listener gets onError, the failure is logged,
        // then the exception is thrown.
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity\u4e0d\u80fd\u4e3anull"));
                }
                Exception e = new Exception("Activity\u4e0d\u80fd\u4e3anull");
                NSLog.e("ad", "adnativecustom.precondition", e);
                throw e;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
                }
                Exception e = new Exception("\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
                NSLog.e("ad", "adnativecustom.precondition", e);
                throw e;
            }
            { // 一波检查，当前是否有支持当前广告位-原生自渲染广告ID
                String posId = getPosId(activity);
                if (null == posId || posId.length() == 0) {
                    NSLog.d("ad", "\u65e0\u539f\u751f\u81ea\u6e32\u67d3\u5e7f\u544aID");
                    if (listener != null) {
                        listener.onError(new ADError(-1, "\u65e0\u539f\u751f\u81ea\u6e32\u67d3\u5e7f\u544aID"));
                    }
                    // Returns normally here, so callers continue with an empty position ID after
                    // the listener has been told.
                    return;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including the checked Exception above, leaves this method unchanged,
            // without a throws clause.
            throw NativeCustomAd3.<RuntimeException>sneakyThrow(t);
        }
    }

    // 不声明即抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op, so a checked exception escapes as is; the
        // RuntimeException return type lets callers write throw and end the path.
        throw (T) thrown;
    }

    // 广告加载回调
    class AdLoadListener implements NativeADUnifiedListener {
        /**
         * Called by the SDK, possibly off the UI thread; posting to the main looper keeps all view
         * building in showAds on the UI thread.
         */
        @Override
        public void onADLoaded(final List<NativeUnifiedADData> list) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAds(list);
                }
            });
        }

        /**
         * Logs the SDK code and message, reports a request error when reporting is on, and
         * forwards both values to the listener as an ADError.
         */
        @Override
        public void onNoAD(AdError adError) {
            NSLog.e("ad", "adnativecustom.onNoAD",
                    new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 5,
                        getPosId(activity), adError.getErrorMsg());
            }
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }
    }

    // 展示广告逻辑
    private synchronized void showAds(List<NativeUnifiedADData> list) {
        // Releases previously bound ads before the new batch replaces them, under the same lock as
        // destroy's cleanup.
        destroyAds();
        try {
            // Throws on a null activity or container; the outer catch only logs it, so no ad is
            // shown and the listener hears nothing further.
            checkPreconditions();
            if (this.container != null && this.autoShow) {
                this.container.setVisibility(View.VISIBLE);
            }
            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }

            // The new ads are copied into the existing list rather than stored as the SDK's list,
            // so later removals by close buttons only touch this list.
            if (this.adDataList == null) {
                this.adDataList = list;
            } else {
                this.adDataList.clear();
                this.adDataList.addAll(list);
            }

            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 5, getPosId(activity));
            }
            if (null != this.container) {
                LinearLayout listLayout = null;
                // With two or more ads they stack in a vertical list; a single ad is added
                // straight into the container.
                if (this.adDataList.size() > 1) {
                    listLayout = new LinearLayout(activity);
                    listLayout.setOrientation(LinearLayout.VERTICAL);
                    listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams listLp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // A self-created window container wraps the list in a ScrollView so that ads
                    // taller than the screen can still be reached.
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        this.container.addView(scrollView);
                        scrollView.addView(listLayout, listLp);
                    } else {
                        this.container.addView(listLayout, listLp);
                    }
                }
                // Each ad gets a template chosen by its pattern type; an ad of any other type is
                // logged and skipped, yet it stays in adDataList.
                for (NativeUnifiedADData a : adDataList) {
                    ViewGroup adView = null;
                    // Pattern 3 uses the three-image template filled from getImgList; its button
                    // is hidden.
                    if (a.getAdPatternType() == 3) {
                        AdNative3Image view = new AdNative3Image(activity);
                        view.setText(a.getDesc());
                        view.setTitle(a.getTitle());
                        view.setImages(a.getImgList());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.buttonView.setVisibility(View.GONE);
                        adView = view;
                    } else if (a.getAdPatternType() == 2 || a.getAdPatternType() == 1) {
                        AdNative2Image2Text view = new AdNative2Image2Text(activity);
                        view.setTitle(a.getTitle());
                        view.setText(a.getDesc());
                        view.setBigImage(a.getImgUrl());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.mediaView.setVisibility(View.GONE);
                        view.imageView.setVisibility(View.VISIBLE);
                        view.buttonView.setVisibility(View.GONE);
                        adView = view;
                    } else if (a.getAdPatternType() == 4) {
                        AdNative1Image2Text view = new AdNative1Image2Text(activity);
                        view.setBigImage(a.getIconUrl());
                        view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        view.setTitle(a.getTitle());
                        view.setText(a.getDesc());
                        view.buttonView.setVisibility(View.GONE);
                        adView = view;
                    }

                    if (adView != null) { // 如果广告模板正常显示
                        NativeAdContainer adContainer = new NativeAdContainer(activity); // 广告文字和容器的容器
                        // Each ad's wrapper is sized from the caller's width and height, so in a
                        // list every ad gets the same size.
                        ViewGroup.LayoutParams miniParams = buildLayoutParams();
                        adView.setBackgroundResource(android.R.color.white);

                        if (listLayout == null) {
                            this.container.addView(adContainer, miniParams);
                        } else {
                            listLayout.addView(adContainer, miniParams);
                        }
                        // Only the template view is registered as clickable; the close button
                        // added later is not in this list.
                        List<View> clickViews = new ArrayList<View>();
                        clickViews.add(adView);
                        adContainer.addView(adView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // Added after the template so it sits above it at the top-right corner of
                        // the wrapper.
                        if (canClosed) {
                            TextView closeBtn = addCloseButton(adContainer);
                            closeBtn.setOnClickListener(new CloseClickListener(adContainer, a));
                        }

                        // Binding makes the SDK track the wrapper, and the listener routes clicks
                        // and errors to the reporting below.
                        a.bindAdToView(activity, adContainer, null, clickViews);
                        a.setNativeAdEventListener(eventListener);

                        // Called once per rendered ad, so with reporting on an exposure is
                        // reported for each one.
                        if (autoShow) {
                            setVisible(true);
                        }
                    } else {
                        // Unsupported templates get no wrapper; the loop moves on to the next ad.
                        NSLog.i("ad", "\u4e0d\u652f\u6301\u7684\u539f\u751f\u5e7f\u544a\u6a21\u677f\u7c7b\u578b\uff1a" + a
                                .getAdPatternType());
                    }
                }

                // Success is signalled once after the loop, even when every ad was of an
                // unsupported type and nothing was added.
                if (listener != null && unifiedAd != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && unifiedAd != null) {
                    listener.onError(new ADError(-1, "\u5e7f\u544a\u5bb9\u5668\u4e3anull"));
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
     * Builds a 30 dp square white ✕ label on a translucent black oval, placed top-right with 2 dp
     * margins, and returns it so the caller can attach a click handler.
     */
    private TextView addCloseButton(ViewGroup container) {
        TextView closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("\u2573");
        closeView.setGravity(Gravity.CENTER);

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // with the same drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            closeView.setBackground(gd);
        } else {
            closeView.setBackgroundDrawable(gd);
        }

        int wh = DeUtil.dip2px(activity, 30.0F);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(wh, wh);
        closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
        closeParams.topMargin = DeUtil.dip2px(activity, 2.0F);
        closeParams.rightMargin = DeUtil.dip2px(activity, 2.0F);
        container.addView(closeView, closeParams);
        return closeView;
    }

    /**
     * Defaults to full width and wrap-content height. -1 and -2 select match and wrap, a positive
     * value is dp converted to pixels, and 0 or any other negative keeps the default; e.g. width
     * 300, height 0 gives dip2px(300) by wrap-content.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams miniParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            miniParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            miniParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            miniParams.width = DeUtil.dip2px(activity, width);
        }

        if (height == -1) {
            miniParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == -2) {
            miniParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            miniParams.height = DeUtil.dip2px(activity, height);
        }
        return miniParams;
    }

    /**
     * One instance per rendered ad, tied to that ad's wrapper and data so a close removes only
     * that ad.
     */
    class CloseClickListener implements View.OnClickListener {
        private boolean closed = false;
        private ViewGroup group;
        private NativeUnifiedADData adData;

        private CloseClickListener(ViewGroup group, NativeUnifiedADData ad) {
            this.group = group;
            this.adData = ad;
        }

        /**
         * Exceptions fall through to a full destroy, so a failed close removes every ad rather
         * than leaving a half-removed one.
         */
        @Override
        public void onClick(View v) {
            try {
                if (group != null && adDataList != null && adData != null) {
                    if (listener != null) {
                        // The index is taken before removal, so closing the second of three ads
                        // reports index 1.
                        listener.onClose(adDataList.indexOf(adData), group);
                    }
                    // Closing the last remaining ad tears everything down; otherwise only this
                    // wrapper is removed from its parent.
                    if (adDataList.remove(adData)) {
                        if (adDataList.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup parent = (ViewGroup) group.getParent();
                            if (parent.getChildCount() > 0) {
                                parent.removeView(group);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    destroy();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the ID up only while the cached value is empty, so a missing ID is logged on every
     * call and a found one is fetched once.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5,
                    target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "\u539f\u751f\u89c6\u9891\u5e7f\u544a\uff08\u81ea\u6e32\u67d3\uff09ID\u7a7a",
                        new Exception(1 + "->" + 5 + "-> null"));
            }
        }
        return posId;
    }
    /**
     * Shared by every bound ad: clicks are reported, errors are logged and reported as request
     * errors, and exposure and status changes do nothing.
     */
    private NativeADEventListener eventListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {

        }

        @Override
        public void onADClicked() {
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 5, getPosId(activity));
            }
        }

        @Override
        public void onADError(AdError error) {
            NSLog.e("ad", "adnativecustom.onADError",
                    new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 5,
                        getPosId(activity), error.getErrorMsg());
            }
        }

        @Override
        public void onADStatusChanged() {

        }
    };
}
