/*
 * Loads native ads through an FADNative and renders each returned FADNativeDataRef as a title,
 * text and big-image card inside a ViewGroup. Either the caller supplies the container, or the
 * deprecated constructor adds its own white FrameLayout to the Activity's content and marks it
 * with isWindow. Construction checks preconditions, creates the FADNative with a NativeListener,
 * then posts the first load 100 ms later. Loaded lists go to renderAds, which reports exposure for
 * each card and wires click and close listeners. Closing the last card, or an error while closing,
 * calls destroy, which empties the container and the shared dataRefs list.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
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
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Uses width, height, activity, container, autoShow, canClosed, isWindow, target, listener and
 * isReport without declaring them, so they come from ANativeCustom.
 */
public class NativeCustomAd extends ANativeCustom{
    /**
     * Cards currently on screen: renderAds refills this list, and each close click removes its
     * item, with destroy running once it is empty.
     */
    private List<FADNativeDataRef> dataRefs;
    private FADNative nativeAd;
    /**
     * Always at least 1, because both constructors clamp values of zero or below.
     */
    private int loadCount;
    /**
     * An empty string means not resolved yet, so getPosId asks ADShow again on each call until it
     * gets a non-empty value.
     */
    private String posId = "";
    /**
     * Uses a caller-supplied container that is never removed from its parent, because isWindow
     * stays false here.
     */
    public NativeCustomAd(final Activity activity, int width, int height,
                                 ViewGroup container, boolean autoShow, boolean canClosed, int loadCount,
                                 String target, ADNativeCustomListener listener) {
        this.dataRefs = new ArrayList<>();
        try {
            // Runs before any field is set, so it only clears dataRefs and whatever container the
            // superclass holds; a failure is logged and construction goes on.
            destroy();
        } catch (Exception e) {
            NSLog.e("ad", "initNativeCustomFAD.destory", e);
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        // For example, 0 or -3 becomes 1.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        // Throws if activity or container is null, because checkPrecondition rethrows after
        // reporting to the listener.
        initAd(container);
    }
    /**
     * Builds its own container instead of taking one; the margins are in dp and are converted with
     * dip2px before use.
     */
    @Deprecated
    public NativeCustomAd(Activity activity,
                                 int width, int height, int leftMargin, int topMargin,
                                 boolean autoShow, boolean canClosed, int loadCount,
                                 String target, ADNativeCustomListener listener){
        this.dataRefs = new ArrayList<>();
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
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        // With a null activity no container is created, so initAd's precondition check reports the
        // error and throws.
        if(this.activity != null) {
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) layoutParams).topMargin = DeUtil.dip2px(this.activity, topMargin);
            ((FrameLayout.LayoutParams) layoutParams).leftMargin = DeUtil.dip2px(this.activity, leftMargin);
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
            this.container = new FrameLayout(activity);
            this.container.setBackgroundColor(Color.parseColor("#ffffff"));
            // Setting isWindow lets destroy detach this container from the Activity, and makes
            // renderAds wrap several cards in a ScrollView.
            this.activity.addContentView(this.container, layoutParams);
            this.isWindow = true;
        }
        initAd(this.container);
    }
    /**
     * Order matters: preconditions first, then the FADNative, then a delayed load, so the load
     * always sees a built nativeAd.
     */
    private void initAd(final ViewGroup container){
        checkPrecondition();
        nativeAd = new FADNative(activity,ADShow.getInstance().getAppId(activity, 5, target, 4),
                getPosId(activity), new NativeListener());
        // A plain Handler posts to the Looper of the constructing thread, so construction must
        // happen on a thread that has one, usually the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        },100);
    }
    /**
     * Synchronized on the same monitor as clearDataRefs, so a render and a clear never interleave
     * on dataRefs.
     */
    private synchronized void renderAds(final List<FADNativeDataRef> dataRefs){
        clearDataRefs();
        try {

            checkPrecondition();
            if(this.container != null && autoShow){
                this.container.setVisibility(View.VISIBLE);
            }
            // Drops the cards from any earlier load before adding the new ones.
            if(this.container != null && this.container.getChildCount() > 0){
                this.container.removeAllViews();
            }
            // The list is created in both constructors and only cleared afterwards, so normally
            // the else branch copies the loaded items into the existing list.
            if(this.dataRefs == null){
                this.dataRefs = dataRefs;
            }else{
                this.dataRefs.clear();
                this.dataRefs.addAll(dataRefs);
            }
            if(this.container != null) {
                LinearLayout layoutListView = null;
                // Several items are stacked in a vertical LinearLayout; with 3 items in window
                // mode the tree is container, ScrollView, LinearLayout, then 3 cards, while a
                // single item goes straight into the container.
                if(this.dataRefs.size() > 1){
                    layoutListView = new LinearLayout(activity);
                    layoutListView.setOrientation(LinearLayout.VERTICAL);
                    layoutListView.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if(isWindow){
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(layoutListView,listParams);
                    }else {
                        container.addView(layoutListView,listParams);
                    }
                }
                for (final FADNativeDataRef dataRef : this.dataRefs) {
                    final AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(activity);
                    adNative2Image2Text.setTitle(dataRef.getTitle());
                    adNative2Image2Text.setText(dataRef.getDesc());
                    adNative2Image2Text.setBigImage(dataRef.getImgUrl());
                    // Only the static image is shown; the media view and the button are hidden on
                    // every card.
                    adNative2Image2Text.mediaView.setVisibility(View.GONE);
                    adNative2Image2Text.imageView.setVisibility(View.VISIBLE);
                    adNative2Image2Text.buttonView.setVisibility(View.GONE);
                    ViewGroup adView = adNative2Image2Text;
                    if (canClosed) {
                        TextView textClose = addCloseButton(adView);
                        // The close listener keeps both the card and its data item, so a click can
                        // remove exactly this entry.
                        textClose.setOnClickListener(new CloseClickListener(adView, dataRef));
                    }
                    ViewGroup.LayoutParams layoutParams = createItemParams();
                    if (layoutListView == null) {
                        this.container.addView(adView, layoutParams);
                    } else {
                        layoutListView.addView(adView, layoutParams);
                    }
                    adView.setBackgroundResource(android.R.color.white);
                    // Exposure is reported only after the card is attached to the view tree.
                    dataRef.onExposured(adView);
                    adView.setOnClickListener(new AdClickListener(dataRef));
                    // Repeats for each card, but only the container's visibility changes, so the
                    // effect is the same as a single call.
                    if (autoShow) {
                        setVisible(true);
                    }
                }
                // Fires once, after every card is built, and only while nativeAd exists.
                if (listener != null && this.nativeAd != null) {
                    listener.onSuccess();
                }
            }else{
                if (listener != null && this.nativeAd != null){
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the listener may get neither onSuccess nor
            // onError.
            NSLog.e("ad","addAd",e);
        }
    }
    /**
     * Adds a 30 dp round, translucent dark button with a cross to the card's top-right corner, 2
     * dp in from the edges.
     */
    private TextView addCloseButton(ViewGroup adView){
        TextView textClose = new TextView(activity);
        textClose.setTextColor(Color.WHITE);
        textClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textClose.setText("╳");
        textClose.setGravity(Gravity.CENTER);
        {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(Color.parseColor("#4D000000"));
            gradientDrawable.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
            // setBackground needs API 16; older devices fall back to setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                textClose.setBackground(gradientDrawable);
            }else{
                textClose.setBackgroundDrawable(gradientDrawable);
            }
        }
        int widthHeight = DeUtil.dip2px(activity, 30.0F);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthHeight,widthHeight);
        ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.RIGHT | Gravity.TOP;
        ((FrameLayout.LayoutParams) layoutParams).topMargin = DeUtil.dip2px(activity, 2.0F);
        ((FrameLayout.LayoutParams) layoutParams).rightMargin = DeUtil.dip2px(activity, 2.0F);
        adView.addView(textClose,layoutParams);
        return textClose;
    }
    /**
     * Defaults to full width and wrapped height; other values are treated as dp, so a width of 300
     * becomes dip2px(300), and 0 or any other negative keeps the default.
     */
    private ViewGroup.LayoutParams createItemParams(){
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            layoutParams.width = DeUtil.dip2px(activity, width);
        }
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            layoutParams.height = DeUtil.dip2px(activity, height);
        }
        return layoutParams;
    }
    /**
     * When autoShow is false the container stays hidden after loading until the caller calls
     * setVisible(true); a count of 0 or below is sent as 1.
     */
    @Override
    public void loadAd(int loadCount) {
        if(!this.autoShow){
            setVisible(false);
        }
        if (this.nativeAd != null) {
            this.nativeAd.loadAd(loadCount <= 0 ? 1 : loadCount);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.container != null) {
            this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the container reference, so a later render can reuse it, but only a container this
     * class created is taken off its parent.
     */
    @Override
    public void destroy() {
        try {
            if (this.container != null) {
                this.container.removeAllViews();
                if(this.isWindow){
                    ViewGroup par = (ViewGroup)this.container.getParent();
                    if(par!=null){
                        par.removeView(this.container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad","destory", e);
        }finally {
            // Runs even when removing views throws, so dataRefs is always emptied.
            clearDataRefs();
        }
    }

    /**
     * Shares the instance monitor with renderAds; a failure while clearing is logged and not
     * rethrown.
     */
    private synchronized void clearDataRefs(){
        if (this.dataRefs != null) {
            try {
                for (FADNativeDataRef oad : this.dataRefs) {
                    if (oad != null) {
                        oad = null;
                    }
                }
                this.dataRefs.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }
    /**
     * Turns FADNative callbacks into renderAds calls or listener errors that carry the SDK's code
     * and message.
     */
    class NativeListener implements FADNativeListener{

        @Override
        public void onADLoaded(List<FADNativeDataRef> list) {
            renderAds(list);
        }

        @Override
        public void onNoAD(FADError fadError) {
            NSLog.e("ad","adNativeCustomFAD.onNoAD",new Exception(fadError.getErrorCode() + ";" + fadError.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(fadError.getErrorCode(), fadError.getErrorMsg()));
            }
        }

        /**
         * Reports a failure for one item the same way as a failed load; the card already shown
         * stays in place.
         */
        @Override
        public void onADError(FADNativeDataRef fadNativeDataRef, FADError fadError) {
            NSLog.e("ad","adNativeCustomFAD.onADError",new Exception(fadError.getErrorCode() + ";" + fadError.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(fadError.getErrorCode(), fadError.getErrorMsg()));
            }
        }
    }
    /**
     * Sends a click on the whole card to its data item, together with the clicked view.
     */
    class AdClickListener implements View.OnClickListener{
        private FADNativeDataRef dataRef;
        private AdClickListener(FADNativeDataRef dataRef){
            this.dataRef = dataRef;
        }
        @Override
        public void onClick(View view) {
            if (dataRef != null) {
                dataRef.onClicked(view);
            }
        }
    }
    /**
     * Removes one card when its close button is clicked, or tears everything down when no cards
     * are left.
     */
    class CloseClickListener implements View.OnClickListener{
        private ViewGroup itemView;
        private FADNativeDataRef dataRef;
        private boolean closed;
        private CloseClickListener(ViewGroup itemView,FADNativeDataRef dataRef){
            this.itemView =itemView;
            this.dataRef =dataRef;
        }
        @Override
        public void onClick(View view) {
            try {
                if (itemView != null && dataRefs != null && this.dataRef != null) {
                    if (listener != null) {
                        // The index is read before removal, so closing the second of three cards
                        // reports 1.
                        listener.onClose(dataRefs.indexOf(dataRef), itemView);
                    }
                    // Only acts when the item is still in the list, so a second click after
                    // removal changes nothing.
                    if (dataRefs.remove(this.dataRef)) {
                        if (dataRefs.size() == 0) {
                            destroy();
                        } else {

                            // The parent is the LinearLayout when several cards are shown, or the
                            // container when there is just one.
                            ViewGroup parentView = (ViewGroup) itemView.getParent();
                            if (parentView.getChildCount() > 0) {
                                parentView.removeView(itemView);
                            }else {
                                destroy();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                NSLog.e("ad","adnativecustomFAD.closedClick",e);
                // Any error while closing falls back to a full teardown.
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * A missing activity or container is reported to the listener and then thrown as a checked
     * Exception, which SneakyThrows allows without a throws clause. An empty ad position ID is
     * only reported, so setup still goes on with it.
     */
    @SneakyThrows
    private void checkPrecondition(){
        if(this.activity == null){
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception e = new Exception("Activity不能为null");
            NSLog.e("ad", "adnativecustomFAD.precondition", e);
            throw e;
        }
        if(this.container == null){
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativecustomFAD.precondition", e);
            throw e;
        }
        String id = getPosId(this.activity);
        if(id == null || id.length() == 0){
            NSLog.d("ad","无原生自渲染广告ID");
            if (listener != null) {
                listener.onError(new ADError(-1, "无原生自渲染广告ID"));
            }
        }
    }
    /**
     * Resolves the ID lazily through ADShow and caches it in posId; an empty result is logged and
     * fetched again on the next call.
     */
    private String getPosId(Context context){
        if(TextUtils.isEmpty(this.posId)){
            this.posId = ADShow.getInstance().getPOSID(context, 5, target, 4);
            if(TextUtils.isEmpty(posId)){
                NSLog.i("ad","原生视频广告（自渲染）ID空 4->5-> null");
            }
        }
        return posId;
    }
}
