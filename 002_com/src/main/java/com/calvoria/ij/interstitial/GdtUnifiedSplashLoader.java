/*
 * Loads a splash ad from the GDT SDK, first trying a native unified ad rendered here inside a
 * NativeAdContainer, and otherwise the SDK's SplashAD. start reads the reporting flag and, when a
 * native id exists, asks NativeUnifiedAD for up to 3 ads. The first entry whose pattern type is
 * not 2 is shown by showNativeAd on the main looper, which binds the view to the SDK so that
 * exposure and clicks reach adEventListener. An empty list, no such entry, a load error or a later
 * ad error each post loadSplashAd as a fallback. When isReport is set, every stage is reported
 * through ReportUtil.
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
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class GdtUnifiedSplashLoader extends ASplash {

  private SplashAD splashAd;
  /**
   * Chosen native entry; onADLoaded sets it before showNativeAd is posted, and showNativeAd reads
   * it without a null check.
   */
  private NativeUnifiedADData unifiedAdData = null;
  private int timeoutMillis = 0;
  /**
   * Cached ids, empty until the first fetchPosId or fetchNativePosId call.
   */
  private String posId = "";
  private String nativePosId = "";

  private NativeUnifiedAD nativeUnifiedAd;

  private GdtUnifiedSplashLoader() {
  }

  public GdtUnifiedSplashLoader(Activity activity, ViewGroup adContainer, View skipContainer, int timeoutMillis, boolean isStretch, String target, ADSplashListener listener) {
    this.activity = activity;
    this.adContainer = adContainer;
    this.skipContainer = skipContainer;
    this.timeoutMillis = timeoutMillis;
    this.target = target;
    this.listener = listener;
    this.isStretch = isStretch;
    // Validation before start makes a stopped Activity or null container throw out of the
    // constructor.
    checkPreconditions();
    start();
  }

  private void start() {
    // Read once; it gates every ReportUtil call here, including adEventListener and the splash
    // listener.
    isReport = ADShow.isRt(activity);

    String nativeId = fetchNativePosId(activity);
    // Non-empty native id picks the native path; null or "" goes straight to SplashAD.
    if (nativeId != null && nativeId.length() > 0) {
      loadNativeAd(nativeId);
    } else {
      loadSplashAd();
    }
  }

  /**
   * Fallback for every native failure path; clears the container on the UI thread, then lets
   * SplashAD fetch and display into it.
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

    // timeoutMillis is passed on unchanged, so 0 reaches the SDK as 0.
    splashAd = new SplashAD(activity, adContainer, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1), adPosId, new GdtUnifiedSplashEventListener(), timeoutMillis);
  }


  private void loadNativeAd(String nativeId) {
    // A second check right before the native request; failure throws out of start.
    checkPreconditions();

    nativeUnifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativeId, new NativeADUnifiedListener() {
      @Override
      public void onADLoaded(List<NativeUnifiedADData> list) {
        // Empty or null list: the fallback is posted to the main looper and nothing is reported as
        // success.
        if (list == null || list.size() == 0) {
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
          return;
        } else {
          // 将第一个不是视频的广告回传给用户
          for (int i = 0; i < list.size(); i++) {
            // e.g. types [2, 1] select index 1; [2, 2] leaves unifiedAdData null, and the next
            // branch falls back.
            if (list.get(i).getAdPatternType() != 2) {
              unifiedAdData = list.get(i);
              break;
            }
          }
          if (unifiedAdData == null) {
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
            return;
          }
        }
        // This report is sent on the callback's own thread, before the rendering is posted.
        if (isReport) {
          ReportUtil.reportRequestSucc(activity, 1, 9, fetchNativePosId(activity));
        }
        // Rendering is posted because showNativeAd builds and attaches views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            showNativeAd();
          }
        });
      }

      @Override
      public void onNoAD(final AdError adError) {
        NSLog.i("ad", "没有原生自渲染，取splash");
        if (isReport) {
          ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), adError.getErrorMsg());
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
    if (nativeUnifiedAd == null) {
      loadSplashAd();
    } else {
      if (isReport) {
        ReportUtil.reportRequest(activity, 1, 9, fetchNativePosId(activity));
      }
      // The request report precedes loadData, so later success or error reports follow it.
      nativeUnifiedAd.loadData(3);
    }
  }

  /**
   * Runs on the main looper; replaces the container's contents with a NativeAdContainer wrapping
   * an AdNativeSplash, and needs unifiedAdData to be non-null.
   */
  private void showNativeAd() {
    if (adContainer != null) {
      adContainer.removeAllViews();
    }
    NativeAdContainer adNativeContainer = new NativeAdContainer(activity);
    AdNativeSplash nativeSplash = new AdNativeSplash(activity);

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // adContainer is only null-guarded above; checkPreconditions is what keeps this addView from
    // failing.
    adContainer.addView(adNativeContainer, params);
    nativeSplash.setImageScaleType(isStretch);
    nativeSplash.setSkipView(skipContainer);
    nativeSplash.setListener(listener);
    // Prefers getImgUrl, else the first of getImgList; e.g. an empty URL and list [a, b] show a,
    // and if both are empty no image is set.
    if (!TsUtil.isEmpty(unifiedAdData.getImgUrl())) {
      nativeSplash.setImage(unifiedAdData.getImgUrl());
    } else if (unifiedAdData.getImgList() != null && unifiedAdData.getImgList().size() > 0) {
      nativeSplash.setImage(unifiedAdData.getImgList().get(0));
    }
    // Only the splash view is listed as clickable, so the SDK handles clicks on it alone.
    List<View> clickableViews = new ArrayList<View>();
    clickableViews.add(nativeSplash);
    // The splash view is placed in the NativeAdContainer first, so the tree passed to bindAdToView
    // already holds the clickable view.
    adNativeContainer.addView(nativeSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    unifiedAdData.bindAdToView(activity, adNativeContainer, null, clickableViews);
    // Set after binding; from then on the SDK's exposure, click and error events reach
    // adEventListener.
    unifiedAdData.setNativeAdEventListener(adEventListener);

    // onSuccess is sent right after binding, before any exposure event arrives.
    if (listener != null && activity != null) {
      listener.onSuccess();
    }
  }

  /**
   * Field initializers run before the constructor body, so this listener exists before start can
   * reach showNativeAd.
   */
  private NativeADEventListener adEventListener = new NativeADEventListener() {
    @Override
    public void onADExposed() {
      if (isReport) {
        ReportUtil.reportExposured(activity, 1, 9, fetchNativePosId(activity));
      }
    }

    @Override
    public void onADClicked() {
      if (isReport) {
        ReportUtil.reportClick(activity, 1, 9, fetchNativePosId(activity));
      }
    }

    @Override
    public void onADStatusChanged() {
    }

    // An error after binding falls back to SplashAD, whose loader clears the container, replacing
    // the native view.
    @Override
    public void onADError(AdError adError) {
      NSLog.i("ad", "没有原生自渲染，取splash");
      if (isReport) {
        ReportUtil.reportRequestError(activity, 1, 9, fetchNativePosId(activity), adError.getErrorMsg());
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
  };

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
   * Caches the native id; an empty result only logs at info level, since start then uses SplashAD.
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
   * Requires a running Activity and a non-null container; a failure notifies the listener with
   * error -1, logs, and throws.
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
   * Receives SplashAD events; listener callbacks also need splashAd set, and reports use the
   * SplashAD id.
   */
  class GdtUnifiedSplashEventListener implements SplashADListener {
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
      // The skip view is shown only after the SDK reports the ad on screen.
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
}
