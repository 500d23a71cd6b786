/*
 * Loads a splash ad from the GDT SDK, first trying a native ad that this code renders itself and
 * otherwise using the SDK's SplashAD. start reads the reporting flag and, when a native position
 * id exists, asks for up to 3 native ads. The first entry whose pattern type is not 2 is drawn
 * into the container on the main looper. An empty result, no such entry, or a native error each
 * fall back to loadSplashAd. When isReport is set, request, success, error, exposure and click
 * events go to ReportUtil under whichever position id is in use.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class GdtSplashLoader extends ASplash {

  private SplashAD splashAd;
  /**
   * Chosen native entry: set in onADLoaded, then read by the rendering runnable and handed to the
   * click listener.
   */
  private NativeADDataRef nativeAdData = null;
  private int timeoutMillis = 0;
  /**
   * Cached ids, empty until the first lookup by fetchPosId and fetchNativePosId.
   */
  private String posId = "";
  private String nativePosId = "";
  private NativeAD nativeAd;

  private GdtSplashLoader() {
  }

  public GdtSplashLoader(Activity activity, ViewGroup adContainer, View skipContainer, int timeoutMillis, boolean isStretch, String target, ADSplashListener listener) {
    this.activity = activity;
    this.adContainer = adContainer;
    this.skipContainer = skipContainer;
    this.timeoutMillis = timeoutMillis;
    this.target = target;
    this.listener = listener;
    this.isStretch = isStretch;
    // Checked before start, so a failure throws out of the constructor before anything is
    // requested.
    checkPreconditions();
    start();
  }

  private void start() {
    // Read once here; it gates every ReportUtil call in this class, including those in the inner
    // listeners.
    isReport = ADShow.isRt(activity);
    String nativeId = fetchNativePosId(activity);
    // A non-empty native id picks the native path; null or "" goes straight to SplashAD.
    if (nativeId != null && nativeId.length() > 0) {
      loadNativeAd(nativeId);
    } else {
      loadSplashAd();
    }
  }

  /**
   * Target of every native failure path, so it can run after the native attempt has already
   * cleared or filled the container.
   */
  private void loadSplashAd() {
    if (adContainer != null && activity != null) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          adContainer.removeAllViews();
        }
      });
    }

    String adPosId = fetchPosId(activity);
    if (TsUtil.isEmpty(adPosId) && listener != null) {
      listener.onError(new ADError(-1, "开屏ID空"));
      return;
    }
    // Creating SplashAD with the container starts the fetch and display; its events arrive at
    // GdtSplashEventListener. timeoutMillis is passed on as given, and 0 is not replaced here.
    splashAd = new SplashAD(activity, adContainer, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1), adPosId, new GdtSplashEventListener(), timeoutMillis);
  }


  private void loadNativeAd(String nativeId) {
    // Checked again just before the native request; a failure throws out of start and so out of
    // the constructor.
    checkPreconditions();
    nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativeId, new NativeAD.NativeAdListener() {
      @Override
      public void onADLoaded(final List<NativeADDataRef> list) {
        // All view work and any fallback touch views, so the whole result handling is posted to
        // the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (list == null || list.size() == 0) {
              // The exception is caught and printed, so a failed fallback inside the posted
              // runnable does not escape onto the main looper.
              try {
                loadSplashAd();
              } catch (Exception e) {
                e.printStackTrace();
              }
              return;
            } else {
              // Takes the first entry whose pattern type is not 2; e.g. types [2, 1, 2] select
              // index 1, and [2, 2] leaves nativeAdData null, so SplashAD is used instead.
              for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAdPatternType() != 2) {
                  nativeAdData = list.get(i);
                  break;
                }
              }
              if (nativeAdData == null) {
                try {
                  loadSplashAd();
                } catch (Exception e) {
                  e.printStackTrace();
                }
                return;
              }
            }
            // Success is reported only after an entry has been chosen, so an all-type-2 list
            // reports nothing here.
            if (isReport) {
              ReportUtil.reportRequestSucc(activity, 1, 9, fetchNativePosId(activity));
            }
            if (adContainer != null) {
              adContainer.removeAllViews();
            }
            // Builds the native splash full-size in the container and gives it the scale mode,
            // skip view, listener, image and logo.
            AdNativeSplash nativeSplash = new AdNativeSplash(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adContainer.addView(nativeSplash, params);
            nativeSplash.setImageScaleType(isStretch);
            nativeSplash.setSkipView(skipContainer);
            nativeSplash.setListener(listener);
            nativeSplash.setImage(nativeAdData.getImgUrl());
            nativeSplash.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
            // 向sdk注册view中的点击事件
            nativeSplash.setOnClick(new GdtNativeClickListener(nativeAdData));
            if (null != skipContainer) {
              skipContainer.setVisibility(View.VISIBLE);
            }
            // 如果需要监听曝光，可以在此处直接上报曝光
            nativeAdData.onExposured(adContainer);
            if (listener != null && activity != null) {
              listener.onSuccess();
            }
            if (isReport) {
              ReportUtil.reportExposured(activity, 1, 9, fetchNativePosId(activity));
            }
          }
        });
      }

      @Override
      public void onNoAD(final AdError error) {
        NSLog.i("ad", "没有原生自渲染，取splash");
        if (isReport) {
          ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), error.getErrorMsg());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              loadSplashAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }


      @Override
      public void onADStatusChanged(final NativeADDataRef nativeADDataRef) {
      }

      @Override
      public void onADError(NativeADDataRef nativeADDataRef, final AdError error) {
        NSLog.i("ad", "没有原生自渲染，取splash");
        if (isReport) {
          ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), error.getErrorMsg());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              loadSplashAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    });
    if (nativeAd == null) {
      // 加载开屏广告
      loadSplashAd();
    } else {
      if (isReport) {
        // The request report goes out before loadAD, so any success or error report for the native
        // id comes after it.
        ReportUtil.reportRequest(activity, 1, 9, fetchNativePosId(activity));
      }
      // 一次拉取广告的最大数量
      nativeAd.loadAD(3);
    }
  }

  /**
   * Lazily caches the SplashAD id; an empty lookup is retried and logged as an error on each call.
   */
  private String fetchPosId(Context context) {
    if (TextUtils.isEmpty(this.posId)) {
      this.posId = ADShow.getInstance().getPOSID(context, 2, target, 1);
      if (TextUtils.isEmpty(this.posId)) {
        NSLog.e("ad", "开屏ID空", new Exception("1->2-> null"));
      }
    }
    return this.posId;
  }

  /**
   * Caches the native id; an empty result is only logged at info level, since start treats it as
   * the cue to use SplashAD.
   */
  private String fetchNativePosId(Context context) {
    if (TextUtils.isEmpty(this.nativePosId)) {
      this.nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
      if (TextUtils.isEmpty(this.nativePosId)) {
        NSLog.i("ad", "开屏原生ID空 1->9-> null");
      }
    }
    return this.nativePosId;
  }

  /**
   * Requires a running Activity and a non-null container; a failure sends error -1 to the
   * listener, logs, then throws.
   */
  private void checkPreconditions() {
    try {
      if (!TsUtil.isValidActivity(activity)) {
        if (listener != null) {
          listener.onError(new ADError(-1, "Activity is not running"));
        }
        Exception e = new Exception("Activity is not running");
        NSLog.e("ad", "adsplash.precondition", e);
        throw e;
      }
      if (adContainer == null) {
        if (listener != null) {
          listener.onError(new ADError(-1, "广告容器不能为null"));
        }
        Exception e = new Exception("广告容器不能为null");
        NSLog.e("ad", "adsplash.precondition", e);
        throw e;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // 不声明即抛出受检异常
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Receives SplashAD events; listener callbacks also require splashAd to be set, while reports
   * use the SplashAD position id.
   */
  class GdtSplashEventListener implements SplashADListener {
    @Override
    public void onADDismissed() {
      if (listener != null && splashAd != null) {
        listener.onDismissed();
      }
    }

    @Override
    public void onNoAD(AdError e) {
      if (listener != null) {
        listener.onError(new ADError(e.getErrorCode(), e.getErrorMsg()));
      }
      Exception exception = new Exception(e.getErrorCode() + "," + e.getErrorMsg());
      NSLog.e("ad", "adsplash.onNoAD", exception);
      if (isReport) {
        ReportUtil.reportRequestError(activity, 1, 2, fetchPosId(activity), e.getErrorMsg());
      }
    }

    @Override
    public void onADPresent() {
      if (isReport) {
        ReportUtil.reportRequestSucc(activity, 1, 2, fetchPosId(activity));
      }
      if (listener != null && splashAd != null) {
        listener.onSuccess();
      }
      // The skip view is shown only once the SDK reports the ad on screen.
      if (null != skipContainer) {
        skipContainer.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onADClicked() {
      if (listener != null && splashAd != null) {
        listener.onClicked();
      }
      if (isReport) {
        ReportUtil.reportClick(activity, 1, 2, fetchPosId(activity));
      }
    }

    @Override
    public void onADTick(long time) {
      if (listener != null && splashAd != null) {
        listener.onTick(time);
      }
    }

    @Override
    public void onADExposure() {
      if (isReport) {
        ReportUtil.reportExposured(activity, 1, 2, fetchPosId(activity));
      }
    }
  }

  /**
   * Holds the chosen native entry and, on click, passes the clicked view to the SDK before
   * reporting a click under the native id.
   */
  class GdtNativeClickListener implements View.OnClickListener {
    private NativeADDataRef adData;

    private GdtNativeClickListener(NativeADDataRef adData) {
      this.adData = adData;
    }

    @Override
    public void onClick(View v) {
      if (adData != null) {
        adData.onClicked(v);
      }
      if (isReport) {
        ReportUtil.reportClick(activity, 1, 9, fetchNativePosId(activity));
      }
    }
  }
}
