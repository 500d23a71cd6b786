/*
 * Shows a splash ad from the FADSplash SDK in a container the caller supplies, and passes the
 * SDK's callbacks on to the shared ADSplashListener. The constructor copies its arguments into the
 * ASplash fields, validates them, then asks for one ad straight away. loadAd clears the container,
 * looks up the position id once and hands FadSplashListenerAdapter to a new FADSplash. Once the ad
 * has loaded, the adapter puts the SDK's view into the container. Show, click, skip and time-over
 * become onSuccess, onClicked and onDismissed.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADSplash;
import com.ij.f.d.ad.FADSplashLisener;

public class FadSplashLoader extends ASplash {

  private FADSplash fadSplash;
  private String posId = "";
  private int timeoutMillis = 0;
  private int maxRetries = 3;
  private boolean adLoaded;

  private FadSplashLoader() {
  }

  public FadSplashLoader(Activity activity, ViewGroup adContainer, View skipContainer, int timeoutMillis, boolean isStretch, String target, ADSplashListener listener) {
    this.activity = activity;
    this.adContainer = adContainer;
    this.skipContainer = skipContainer;
    this.timeoutMillis = timeoutMillis;
    this.target = target;
    this.listener = listener;
    this.isStretch = isStretch;
    // Zero stands for no timeout given, so it becomes 3000 ms; e.g. 0 is stored as 3000, while
    // 5000 is kept as 5000.
    if (this.timeoutMillis == 0) {
      this.timeoutMillis = 3000;
    }
    // Validation runs before start, so a stopped Activity or a null container ends the constructor
    // with an exception before any SDK request is made.
    checkPreconditions();
    start();
  }

  private void start() {
    loadAd();
  }


  private void loadAd() {
    if (adContainer != null && activity != null) {
      // View changes must happen on the UI thread, so the clearing is posted there and may run
      // after the rest of this method.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          adContainer.removeAllViews();
        }
      });
    }
    adLoaded = false;

    String adPosId = fetchPosId(activity);
    // An empty id is reported to the listener as error -1 and no FADSplash is created.
    if (TsUtil.isEmpty(adPosId) && listener != null) {
      listener.onError(new ADError(-1, "广告条ID空"));
      return;
    }
    // 创建开屏广告
    fadSplash = new FADSplash(activity, skipContainer,
        ADShow.getInstance().getAppId(activity, 2, target, 4), adPosId, new FadSplashListenerAdapter());
    fadSplash.loadAd();
  }


  /**
   * Caches the id in posId: the first call asks ADShow and later calls reuse the result; an empty
   * result is looked up again and logged on every call.
   */
  private String fetchPosId(Context context) {
    if (TextUtils.isEmpty(this.posId)) {
      this.posId = ADShow.getInstance().getPOSID(context, 2, target, 4);
      if (TextUtils.isEmpty(this.posId)) {
        NSLog.e("ad", "开屏ID空", new Exception("4->2-> null"));
      }
    }
    return this.posId;
  }

  /**
   * Requires a running Activity and a non-null container; on either failure it sends error -1 to
   * the listener, logs, then throws, so the calling constructor never reaches start.
   */
  private void checkPreconditions() {
    try {
      if (!TsUtil.isValidActivity(activity)) {
        if (listener != null) {
          listener.onError(new ADError(-1, "Activity is not running"));
        }
        Exception e = new Exception("Activity is not running");
        NSLog.e("ad", "adsplashTT.precondition", e);
        throw e;
      }
      if (adContainer == null) {
        if (listener != null) {
          listener.onError(new ADError(-1, "广告容器不能为null"));
        }
        Exception e = new Exception("广告容器不能为null");
        NSLog.e("ad", "adsplashTT.precondition", e);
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
   * Callback adapter given to FADSplash; each callback that uses listener checks it for null
   * first, because the listener is optional.
   */
  class FadSplashListenerAdapter implements FADSplashLisener {
    @Override
    public void onADLoaded() {
      // The SDK draws the ad into its own view, so whatever the container already holds is
      // replaced by that view.
      View view = fadSplash.getView();
      adContainer.removeAllViews();
      adContainer.addView(view);
    }

    @Override
    public void onADError(FADError e) {
      if (listener != null) {
        listener.onError(new ADError(e.getErrorCode(), e.getErrorMsg()));
      }
      Exception exception = new Exception(e.getErrorCode() + "," + e.getErrorMsg());
      NSLog.e("ad", "adsplashTT.onNoAD", exception);
    }

    @Override
    public void onAdShow() {
      if (listener != null) {
        listener.onSuccess();
      }
    }

    @Override
    public void onAdClicked() {
      if (listener != null) {
        listener.onClicked();
      }
    }

    @Override
    public void onAdSkip() {
      // Both skip and the end of the countdown arrive as onDismissed, so the listener cannot tell
      // them apart.
      if (listener != null) {
        listener.onDismissed();
      }
    }

    @Override
    public void onAdTimeOver() {
      if (listener != null) {
        listener.onDismissed();
      }
    }
  }
}
