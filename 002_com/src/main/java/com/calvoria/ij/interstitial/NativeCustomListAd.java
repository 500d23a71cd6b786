/*
 * Requests native ads through the ad SDK's NativeAD and passes the loaded data references straight
 * to an ADNativeCustomListListener, without building any views. The constructor checks the
 * context, looks up the position ID and creates the loader. Nothing is requested until loadAd is
 * called. ListAdListener turns SDK results and errors into listener calls and log entries.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustomList;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 列表原生广告
 */
public class NativeCustomListAd extends ANativeCustomList {
    /**
     * Cached position ID; getPosId refills it while it is empty.
     */
    private String posId = "";
    /**
     * Created in the constructor; loadAd and onADError both check it for null.
     */
    private NativeAD nativeAd;

    private NativeCustomListAd() {
    }

    /**
     * A null context makes checkPreconditions throw out of the constructor; an empty position ID
     * is reported to the listener but the loader is still created.
     */
    public NativeCustomListAd(Context context, final ADNativeCustomListListener listener){
        this.context = context;
        this.listener = listener;

        checkPreconditions();
        String posId = getPosId(context);
        nativeAd = new NativeAD(context, ADShow.getInstance().getAppId(context, 5, "GroupIndex",
                1), posId, new ListAdListener());
    }


    /**
     * Counts of zero or less are raised to 1, e.g. loadAd(0) requests one ad.
     */
    @Override
    public void loadAd(int adCount) {
        if (null != nativeAd) {
            nativeAd.loadAD(adCount <= 0 ? 1 : adCount);
        }
    }

    // 前期条件检查
    private void checkPreconditions() {
        // Any Throwable, including the checked Exception built here, is rethrown unchanged through
        // sneakyThrow.
        try {
            if (context == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Context\u4e0d\u80fd\u4e3anull"));
                }
                Exception e = new Exception("Context\u4e0d\u80fd\u4e3anull");
                NSLog.e("ad", "adnativecustomlist.precondition", e);
                throw e;
            }

            // 一波检查，当前是否有支持当前广告位-原生广告
            String posId = getPosId(context);
            // Only reported, not thrown, so construction goes on with the empty ID.
            if (null == posId || posId.length() == 0) {
                NSLog.i("ad", "\u4e0d\u652f\u6301\u7684\u5e7f\u544a\u7c7b\u578b");
                if (listener != null) {
                    listener.onError(new ADError(-1, "\u4e0d\u652f\u6301\u7684\u5e7f\u544a\u7c7b\u578b"));
                }
            }
        } catch (Throwable t) {
            throw NativeCustomListAd.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Same lazy lookup as in NativeCustomAd3, with a fixed target string; only a non-empty result
     * stays cached.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex",
                    1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "\u539f\u751f\u89c6\u9891\u5e7f\u544a\uff08\u81ea\u6e32\u67d3\uff09ID\u7a7a",
                        new Exception(1 + "->" + 5 + "-> null"));
            }
        }
        return posId;
    }

    // 不声明即抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the original checked exception propagates without a
        // throws clause.
        throw (T) thrown;
    }

    /**
     * Maps each SDK callback onto the list listener; loaded data is forwarded as is, for the
     * caller to render.
     */
    class ListAdListener implements NativeAD.NativeAdListener {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            if (listener != null) {
                listener.onLoaded(list);
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativecustomlist.onNoAD",
                    new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * Logs the status text for every ad except an app ad whose status is 4.
         */
        @Override
        public void onADStatusChanged(NativeADDataRef nativeAdDataRef) {
            if (!nativeAdDataRef.isAPP() || nativeAdDataRef
                    .getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeAdDataRef));
            }
        }

        /**
         * The listener is notified only while the loader exists; the log falls back to a fixed
         * message when error is null.
         */
        @Override
        public void onADError(NativeADDataRef ref, AdError error) {
            if (listener != null && nativeAd != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativecustomlist.onADError",
                    error == null? new Exception("\u66dd\u5149\u9519\u8bef"): new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }
    }
}
