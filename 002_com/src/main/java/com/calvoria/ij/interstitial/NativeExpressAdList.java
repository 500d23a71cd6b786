/*
 * Loads a batch of full-width, auto-height template native ads and hands the views to the caller
 * instead of placing them on screen. The constructor checks the context, picks the video or
 * non-video slot and builds the SDK loader; nothing is fetched until loadAd is called.
 * ListAdListener stores the delivered views in adViews so that destory can release them, attaches
 * the media listener to video ones, and forwards loads, errors and closes to the caller. Adding
 * and rendering the views is left to the caller.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpressList;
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

/**
 * 原生广告（模板）列表
 */
public class NativeExpressAdList extends ANativeExpressList {

    /**
     * Unlike the embedded variant, a close or a render failure removes or rebuilds nothing; the
     * views stay in adViews until destory.
     */
    class ListAdListener implements NativeExpressAD.NativeExpressADListener {

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativeexpresslist.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            // The SDK's list is kept as it is, and the views are stored even when no listener is
            // set, so destory can still release them.
            adViews = list;
            if (null != listener) {
                // The caller gets a new list holding the same views, so changing that list leaves
                // adViews untouched.
                List viewList = new ArrayList<>();
                for (NativeExpressADView adView :
                        list) {
                    // pattern type 2: video ad
                    if (adView.getBoundData().getAdPatternType() == 2) {
                        adView.setMediaListener(mediaListener);
                    }
                    viewList.add(adView);
                }
                listener.onLoaded(viewList);
            }
        }

        @Override
        public void onRenderFail(NativeExpressADView nativeExpressADView) {
            // A render failure is only logged; the caller's listener is not told.
            Exception exception = null;
            exception = new Exception("渲染广告失败");
            NSLog.e("ad", "adnativeexpresslist.onRenderFail", exception);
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
            // The closed view is only reported; it stays in adViews and on whatever layout the
            // caller put it in.
            if (null != listener && null != context)
                listener.onClosed(nativeExpressADView);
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
    }

    private String posIdKey = "NativeExpressPosID";

    private String videoPosIdKey = "NativeExpressSupportVideoPosID";

    private NativeExpressAD nativeExpressAD;

    /**
     * Null until the first load, so destory does nothing before then.
     */
    private List<NativeExpressADView> adViews;

    private String posId = "";

    private String videoPosId = "";

    private NativeExpressAdList() {
    }


    /**
     * supportVideo selects the slot id and the app-id key; a null context throws from checkContext
     * before any loader is built.
     */
    public NativeExpressAdList(Context context, boolean supportVideo,
                               ADNativeExpressListListener listener) {
        this.context = context;
        this.listener = listener;
        this.isVideo = supportVideo;
        checkContext();
        String posId = supportVideo ? getVideoPosId(context) : getPosId(context);
        nativeExpressAD = new NativeExpressAD(
                context,
                createAdSize(),
                ADShow.getInstance().getAppId(context, this.isVideo ? 6 : 3, "GroupIndex", 1),
                posId,
                new ListAdListener());
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false).build());
        nativeExpressAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
    }

    private ADSize createAdSize() {
        // Size is left to the SDK's FULL_WIDTH and AUTO_HEIGHT constants instead of fixed numbers.
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }

    @Override
    public synchronized void destory() {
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

    @Override
    public void loadAd(int loadCount) {
        if (null != nativeExpressAD) {
            nativeExpressAD.loadAD(loadCount <= 0 ? 1 : loadCount);
        }
    }

    @SneakyThrows
    private void checkContext() {
        Exception exception = null;
        if (context == null) {
            if (null != listener)
                listener.onError(new ADError(-1, "Context不能为null"));
            exception = new Exception("Context不能为null");
            NSLog.e("ad", "adnativeexpresslist.precondition", exception);
            throw exception;
        }
        String posId = isVideo ? getVideoPosId(context) : getPosId(context);
        if (null == posId || posId.length() == 0) {
            NSLog.i("ad", "不支持的广告类型");
            if (null != listener)
                listener.onError(new ADError(-1, "不支持的广告类型"));
        }
    }

    /**
     * Attached only to video views, where it logs playback errors and ignores every other event.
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
            NSLog.e("ad", "adnativeexpresslist.onVideoError", exception);
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

        }
    };

    /**
     * Cached after the first non-empty result; an empty one is logged and fetched again on the
     * next call.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 3, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId))
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->3-> null"));
        }
        return posId;
    }

    private String getVideoPosId(Context context) {
        if (TextUtils.isEmpty(videoPosId)) {
            videoPosId = ADShow.getInstance().getPOSID(context, 6, "GroupIndex", 1);
            if (TextUtils.isEmpty(videoPosId))
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->6-> null"));
        }
        return videoPosId;
    }

}
