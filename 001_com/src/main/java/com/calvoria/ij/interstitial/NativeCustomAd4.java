/*
 * Loads self-rendered native ads through the TTAdNative SDK and draws each one into a host
 * container. A constructor stores the layout and behaviour settings and checks the stored "APPID2"
 * preference. It then creates the TTAdNative and posts a delayed loadAd. loadAd validates state,
 * builds an AdSlot and requests ads; NativeAdLoadListener passes the result to showAds, which
 * builds one view per ad by image mode, registers click tracking, optionally adds a close button
 * and notifies the listener. The ads list, container, cached posId and downloading flag are shared
 * by the rendering, close, download and teardown paths, and ReportUtil calls run only while
 * isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class NativeCustomAd4 extends ANativeCustom {

    /**
     * SDK loader created in a constructor; loadAd skips the request while it is null, and showAds
     * reports success or error to the listener only when it is set.
     */
    private TTAdNative adNative;
    /**
     * Cached ad position id; getPosId fills it lazily and keeps asking ADShow while it is still
     * empty.
     */
    private String posId = "";
    /**
     * Ads currently shown, in display order; CloseClickListener uses each ad's index here as the
     * position passed to onClose.
     */
    private List<TTNativeAd> ads = new ArrayList<>();
    private int adCount = 1;//广告个数
    /**
     * Set by DownloadListener while an app download is active, and read on clicks to show a
     * "please wait" toast instead of silently starting another download.
     */
    private boolean downloading = false;

    /**
     * Embeds the ads into a caller-supplied container; width and height use -1 for match-parent,
     * -2 for wrap-content and positive values for dp (see buildLayoutParams).
     */
    public NativeCustomAd4(Activity activity, final int width, final int height, final ViewGroup container, final boolean autoShow,
                           boolean canClosed, int count, String target, final ADNativeCustomListener listener) {
        try {
            // Runs before any field is assigned, so it only sees the field defaults (null
            // container, empty ads list) and has nothing to tear down.
            destroy();
        } catch (Exception e) {
            NSLog.e("ad", "initNativeCustomTT.destory", e);
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        // Non-positive counts fall back to one ad, e.g. 0 or -3 becomes 1, while 3 stays 3.
        this.adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        // The empty-AppId error is raised only when both an activity and a listener exist; in
        // every other case loading goes ahead.
        if (activity != null &&
                TsUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", ""))
                && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
        } else {
            this.isReport = ADShow.isRt(activity);
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
            // If checkPrecondition inside this call throws, the exception leaves the constructor
            // and no load is scheduled.
            loadAfterLayout(container);
        }
    }

    /**
     * Creates its own white overlay FrameLayout, centred and offset by the dp margins, on top of
     * the activity content instead of using a caller container.
     */
    @Deprecated
    public NativeCustomAd4(Activity activity, final int width, final int height, final int leftMargin, final int topMargin,
                           final boolean autoShow, boolean canClosed, int count, String target, final ADNativeCustomListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        this.adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        this.isReport = ADShow.isRt(activity);
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = DeUtil.dip2px(activity, this.topMargin);
            params.leftMargin = DeUtil.dip2px(activity, this.leftMargin);
            params.gravity = Gravity.CENTER;
            // Assigns the container field, so later rendering and teardown use this overlay;
            // isWindow marks it as owned so destroy detaches it.
            container = new FrameLayout(this.activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, params);
            isWindow = true;
        }
        if (activity != null &&
                TsUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", ""))
                && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
        } else {
            this.isReport = ADShow.isRt(activity);
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
            loadAfterLayout(container);
        }
    }

    /**
     * Requests a square image size from the screen width minus 100 px, e.g. a 1080 px wide screen
     * gives 980 x 980; with no activity it stays 600 x 600.
     */
    private AdSlot buildAdSlot() {
        int w = 600, h = 600;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            w = dm.widthPixels;
            w -= 100;
            h = w;
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h)
                .setAdCount(this.adCount);
        String posId = getPosId(activity);
        builder.setNativeAdType(2);
        builder.setCodeId(posId);
        return builder.build();
    }

    /**
     * Caches the id from ADShow on first success; an empty answer is logged and not cached, so the
     * next call asks again.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context,
                    5, target, 2);
            if (TextUtils.isEmpty(posId)) {
                NSLog.i("ad", "原生视频广告（自渲染）ID空" + " 2->5-> null");
            }
        }
        return posId;
    }

    /**
     * Checks preconditions right away, then posts loadAd 100 ms later on the layout's message
     * queue so the request runs on the UI thread after the container has had a pass to settle.
     */
    private void loadAfterLayout(final ViewGroup layout) {
        checkPrecondition();
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    /**
     * Rebuilds the container from a freshly loaded ad list: old children and stored ads are
     * cleared, new views are created and registered, and the listener is told the outcome; any
     * exception is logged and swallowed.
     */
    private synchronized void showAds(List<TTNativeAd> ads) {
        clearAds();
        try {
            checkPrecondition();
            if (container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // Copies into the existing list rather than keeping the SDK's list, so later removals
            // by close buttons change only this object's copy.
            if (this.ads == null) {
                this.ads = ads;
            } else {
                this.ads.clear();
                this.ads.addAll(ads);
            }
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2, 5, getPosId(activity));
            }

            if (container != null) {
                LinearLayout group = null;
                // Several ads are stacked in a vertical LinearLayout; the overlay window wraps
                // that stack in a ScrollView so ads taller than the screen stay reachable, while a
                // single ad goes straight into the container.
                if (this.ads.size() > 1) {
                    group = new LinearLayout(activity);
                    group.setOrientation(LinearLayout.VERTICAL);
                    group.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(group, lp);
                    } else {
                        container.addView(group, lp);
                    }
                }

                for(TTNativeAd ad : ads) {
                    List<TTImage> images = ad.getImageList();
                    ViewGroup v = null;
                    // Group-image ads get the three-image view with every valid image URL; other
                    // modes use a single-image layout and take only the first valid image.
                    if (ad.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) {
                        List<String> urls = new ArrayList<>();
                        for (TTImage img : images) {
                            if (img != null && img.isValid()) {
                                urls.add(img.getImageUrl());
                            }
                        }
                        AdNative3Image nv = new AdNative3Image(activity);
                        nv.setText(ad.getDescription());
                        nv.setTitle(ad.getTitle());
                        nv.setImages(urls);
                        nv.setLogoImage(ad.getAdLogo());
                        // The built-in call-to-action button is hidden in every layout, so the
                        // whole ad view acts as the click target registered below.
                        nv.buttonView.setVisibility(View.GONE);
                        v = nv;
                    } else if (ad.getImageMode() == 2) {
                        AdNative1Image2Text nv = new AdNative1Image2Text(activity);
                        for (TTImage img : images) {
                            if (img != null && img.isValid()) {
                                nv.setBigImage(img.getImageUrl());
                                break;
                            }
                        }
                        nv.setLogoImage(ad.getAdLogo());
                        nv.setTitle(ad.getTitle());
                        nv.setText(ad.getDescription());
                        nv.buttonView.setVisibility(View.GONE);
                        v = nv;
                    } else {
                        AdNative2Image2Text nv = new AdNative2Image2Text(activity);
                        nv.setTitle(ad.getTitle());
                        nv.setText(ad.getDescription());
                        for (TTImage img : images) {
                            if (img != null && img.isValid()) {
                                nv.setBigImage(img.getImageUrl());
                                break;
                            }
                        }
                        nv.setLogoImage(ad.getAdLogo());
                        // This layout shows a static picture, so the media view is hidden and the
                        // image view forced visible.
                        nv.mediaView.setVisibility(View.GONE);
                        nv.imageView.setVisibility(View.VISIBLE);
                        nv.buttonView.setVisibility(View.GONE);
                        v = nv;
                    }
                    if (v != null) {
                        if (canClosed) {
                            // Each close button gets its own listener holding this ad and its
                            // view, so a click removes just that entry.
                            addCloseButton(v).setOnClickListener(new CloseClickListener(v, ad));
                        }
                        ViewGroup.LayoutParams lp = buildLayoutParams();
                        if (group == null) {
                            container.addView(v, lp);
                        } else {
                            group.addView(v, lp);
                        }
                        v.setBackgroundResource(android.R.color.white);
                        // Download ads need the activity and a progress listener to run the app
                        // download; browser ads need no extra setup.
                        switch (ad.getInteractionType()) {
                            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                                ad.setActivityForDownloadApp(activity);
                                ad.setDownloadListener(new DownloadListener());
                                break;
                            case TTAdConstant.INTERACTION_TYPE_BROWSER:
                                break;
                        }
                        List<View> clickViews = new ArrayList<>();
                        clickViews.add(v);
                        List<View> creativeViews = new ArrayList<>();
                        creativeViews.add(v);
                        // The whole ad view is both the click view and the creative view, so a tap
                        // anywhere goes to the SDK, which calls back onAdClicked.
                        ad.registerViewForInteraction(v, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, TTNativeAd ad) {
                                if (ad != null) {
                                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD &&
                                            downloading) {
                                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                                    }
                                    if (isReport) {
                                        ReportUtil.reportClick(activity, 2,
                                                5, getPosId(activity));
                                    }
                                }
                            }

                            @Override
                            public void onAdCreativeClick(View view, TTNativeAd ad) {
                            }

                            @Override
                            public void onAdShow(TTNativeAd ad) {
                            }
                        });
                        // Runs once for each rendered ad, so with reporting on an exposure is
                        // reported per ad.
                        if (autoShow) {
                            setVisible(true);
                        }
                    } else {
                        NSLog.i("ad", "不支持的原生广告类型：" + ad.getImageMode());
                    }
                }

                // Success is reported once after all ads are added, not per ad.
                if(listener != null && adNative != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && adNative != null) {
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
     * Maps the configured size to layout params: -1 gives MATCH_PARENT, -2 gives WRAP_CONTENT,
     * positive values pass through DeUtil.dip2px (e.g. 300 becomes dip2px(300)), and 0 or other
     * negatives keep MATCH_PARENT width and WRAP_CONTENT height.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            rlp.width = DeUtil.dip2px(activity, width);
        }
        if (height == -1) {
            rlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == -2) {
            rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            rlp.height = DeUtil.dip2px(activity, height);
        }
        return rlp;
    }

    /**
     * Adds a 30 dp round button with a dark translucent background and the escaped glyph, pinned 2
     * dp in from the top-right corner of the ad view, and returns it for the click listener.
     */
    private TextView addCloseButton(ViewGroup expressView) {
        TextView adClose = new TextView(activity);
        adClose.setTextColor(Color.WHITE);
        adClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        adClose.setText("\u2573");
        adClose.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
        // setBackground exists from API 16 on; older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            adClose.setBackground(gd);
        } else {
            adClose.setBackgroundDrawable(gd);
        }
        int closeWlh = DeUtil.dip2px(activity, 30.0F);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(closeWlh, closeWlh);
        clp.gravity = Gravity.RIGHT | Gravity.TOP;
        clp.topMargin = DeUtil.dip2px(activity, 2.0F);
        clp.rightMargin = DeUtil.dip2px(activity, 2.0F);
        expressView.addView(adClose, clp);
        return adClose;
    }

    /**
     * Handles one ad's close button; its container field is that ad's own view and hides the outer
     * container field.
     */
    class CloseClickListener implements View.OnClickListener {

        private ViewGroup container;
        private TTNativeAd ad;
        private boolean clicked;
        private CloseClickListener(ViewGroup container, TTNativeAd ad) {
            this.container = container;
            this.ad = ad;
        }

        @Override
        public void onClick(View view) {
            try {
                if (container != null && ads != null && ad != null) {
                    if (listener != null) {
                        // The index is taken before removal, so the listener gets the position the
                        // ad had while still shown.
                        listener.onClose(ads.indexOf(ad), container);
                    }
                    if (ads.remove(ad)) {
                        // Closing the last remaining ad tears down the whole widget; otherwise
                        // only this ad's view is detached from its parent.
                        if (ads.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup layout = (ViewGroup) container.getParent();
                            if (layout.getChildCount() > 0) {
                                layout.removeView(container);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustomTT.closedClick", e);
                // Any failure while closing falls back to a full destroy so no broken ad view
                // stays on screen.
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * Empties the stored ad list; synchronized like showAds so clearing and rebuilding do not
     * interleave.
     */
    private synchronized void clearAds() {
        if (ads != null) {
            try {
                for(TTNativeAd ad : ads) {
                }
                ads.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    @SneakyThrows
    private void checkPrecondition() {
        // A missing activity or container is reported to the listener and then thrown, stopping
        // the caller.
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception e = new Exception("Activity不能为null");
            NSLog.e("ad", "adnativecustomTT.precondition", e);
            throw e;
        }
        if (container == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativecustomTT.precondition", e);
            throw e;
        }
        String posId = getPosId(activity);
        // A missing position id is only reported; it does not throw, so loading still goes ahead
        // with an empty code id.
        if (posId == null|| posId.length() == 0) {
            NSLog.d("ad", "无原生自渲染广告ID");
            if (listener != null) {
                listener.onError(new ADError(-1, "无原生自渲染广告ID"));
            }
        }
    }

    /**
     * Removes all ad views and, for the overlay created by the deprecated constructor, detaches
     * the overlay from the activity; clearAds in finally runs even if view removal fails.
     */
    @Override
    public void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup layout = (ViewGroup) container.getParent();
                    if (layout != null) {
                        layout.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        } finally {
            clearAds();
        }
    }

    @Override
    public void loadAd(int count) {
        // Hidden now when autoShow is off, so the ads stay out of sight until the caller calls
        // setVisible(true).
        if (!autoShow) {
            setVisible(false);
        }
        this.adCount = count;
        try {
            checkPrecondition();
            if (adNative != null) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 2, 5, getPosId(activity));
                }
                adNative.loadNativeAd(buildAdSlot(), new NativeAdLoadListener());
            }
        } catch (Exception e) {
            NSLog.e("ad", "NativeCustomTT.loadAd", e);
        }
    }

    /**
     * Bridges SDK load results: failures are logged, reported and forwarded with the SDK code and
     * message, and successes go to showAds.
     */
    class NativeAdLoadListener implements TTAdNative.NativeAdListener {
        @Override
        public void onError(int code, String msg) {
            NSLog.e("ad", "adnativecustomTT.onADError", new Exception(code + msg));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2, 5, getPosId(activity), msg);
            }
            if (listener != null) {
                listener.onError(new ADError(code, msg));
            }
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> list) {
            showAds(list);
        }
    }

    /**
     * Tracks download progress for download ads: the first active callback sets the flag and shows
     * a single toast, and idle, paused, failed and finished reset it.
     */
    class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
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

    /**
     * Uses GONE rather than INVISIBLE so a hidden container takes no layout space; an exposure is
     * reported only on showing with reporting enabled, and nothing happens without a container.
     */
    @Override
    public void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                if (isReport) {
                    ReportUtil.reportExposured(activity, 1,
                            5, getPosId(activity));
                }
            }
        }
    }
}
