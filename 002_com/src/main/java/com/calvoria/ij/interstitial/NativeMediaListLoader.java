/*
 * Loads a list of native video ads and returns the raw ad data to the caller instead of rendering
 * it. The constructor checks preconditions, then creates a NativeMediaAD with the cached position
 * id and a LoadListener. loadAd starts a request, and LoadListener passes the SDK results to the
 * caller's listener. The SDK's loaded, error and no-ad callbacks are turned into
 * ADNativeMediaListListener calls, while status, click and video events are only logged.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaList;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 原生视频列表加载器
 */

public class NativeMediaListLoader extends ANativeMediaList {
    /**
     * Stays null if the constructor throws before reaching the NativeMediaAD creation, in which
     * case loadAd does nothing.
     */
    private NativeMediaAD nativeMediaAD;

    // 代码位置ID
    private String posId = "";

    private NativeMediaListLoader() {
    }

    /**
     * constructor
     *
     * @param activity activity
     * @param listener listener
     */
    public NativeMediaListLoader(Activity activity, ADNativeMediaListListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Runs before the ad object is built. A null activity makes it throw out of this
        // constructor after notifying the listener, so no NativeMediaAD is created.
        checkPreconditions();
        // This local shadows the field, but getPosId has already filled and cached the field
        // during checkPreconditions, so no second lookup happens here.
        String posId = getPosId(activity);
        // 初始化广告组件
        nativeMediaAD = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), posId, new LoadListener());
    }

    /**
     * Clamps the request size to at least one ad, so 0 or -2 asks for 1 ad and 4 asks for 4.
     */
    @Override
    public void loadAd(int loadCount) {
        if (nativeMediaAD != null) {
            // 请求数量，一次拉取广告的数量
            nativeMediaAD.loadAD(loadCount > 0 ? loadCount : 1);
        }
    }

    private void checkPreconditions() {
        // Any throwable raised here, including the checked Exception below, is rethrown unchanged
        // through sneakyThrow, so the constructor does not need a throws clause.
        try {
            // activity不能为null
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception exception = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativecustom.precondition", exception);
                throw exception;
            }

            // 判断广告位ID
            String posId = getPosId(activity);
            // An empty position id is only reported to the listener and is not thrown, so
            // construction continues and the SDK is created with that empty id.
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

    private String getPosId(Context context) {
        // The id is looked up only while the cached field is empty. A failed lookup is therefore
        // retried on the next call, and a successful one is reused.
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
    class LoadListener implements NativeMediaAD.NativeMediaADListener {
        /**
         * 广告数据加载异常
         */
        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedialist.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * 广告数据加载完成
         */
        @Override
        public void onADLoaded(List<NativeMediaADData> nads) {
            if (listener != null) {
                // The SDK list is handed over as-is; the caller owns rendering, exposure reporting
                // and destroying each item.
                listener.onLoaded(nads);
            }
        }

        /**
         * 广告状态变更
         */
        @Override
        public void onADStatusChanged(NativeMediaADData nad) {
            // Logs the SDK status text for every change except an app ad whose status is 4.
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
            // Reports to the listener only when an error object is present; a null error is still
            // logged with a placeholder message.
            if (listener != null && nativeMediaAD!= null && adError != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedialist.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * 视频素材加载完成
         */
        @Override
        public void onADVideoLoaded(NativeMediaADData nad) {
            NSLog.i("ad", "视频素材加载完成");
        }

        /**
         * 广告曝光回调
         */
        @Override
        public void onADExposure(NativeMediaADData nad) {

        }
    }
}
