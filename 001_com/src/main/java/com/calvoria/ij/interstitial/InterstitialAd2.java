/*
 * Loads and shows one interstitial ad through a fallback chain: a self-rendered native ad
 * (position type 12) drawn into a dialog, then a native express template (type 11), then the SDK's
 * unified interstitial (type 7 or 1, picked by orientation). The constructor and loadAd try the
 * self-rendered path first when a type-12 position id exists. Each SDK failure callback posts the
 * next step to the main looper. Every load method starts with destroyAd, which clears the shared
 * fields so only one path's ad object is live at a time. show and showAsPopupWindow use the
 * interstitial when one exists and otherwise open the dialog over container, and ReportUtil
 * records requests, successes, clicks and exposures only when isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 插屏广告，支持竖插屏和横插屏
 */
public class InterstitialAd2 extends AInterstitial {
  /**
   * Set only by loadInterstitial; a non-null value makes show and showAsPopupWindow take the
   * interstitial path instead of the dialog.
   */
  private UnifiedInterstitialAD interstitialAD;
  /**
   * Cached position id for type 1, filled lazily by choosePosId; an empty value is looked up again
   * on the next call.
   */
  private String posIdLandscape = "";

  /**
   * Express loader and its first loaded view; the view is what gets placed into container.
   */
  private NativeExpressAD expressAd;
  private NativeExpressADView expressAdView;
  private String expressPosId = "";

  /**
   * Self-rendered loader; its non-null state also gates onSuccess in addUnifiedAd and selects type
   * 12 for exposure reports in showDialog.
   */
  private NativeUnifiedAD nativeUnifiedAD;
  /**
   * Cached position id for type 7, filled by choosePosId.
   */
  private String unifiedPosId = "";
  private NativeUnifiedADData nativeAdData;
  /**
   * Cached position id for type 12, filled by getUnifiedPosId.
   */
  private String posIdAlt = "";

  /**
   * Dialog that hosts container for the self-rendered and express paths; recreated on each
   * showDialog.
   */
  private Dialog dialog;

  public InterstitialAd2(Activity context, boolean autoShow, String target, ADListener listener) {
    try {
      // Clears any earlier ad state before the fields are assigned; a failure here is only logged
      // so construction continues.
      destroyAd();
    } catch (Exception e) {
      NSLog.e("ad", "initInterstitial.destory", e);
    }
    this.activity = context;
    this.autoShow = autoShow;
    this.listener = listener;
    this.target = target;
    this.isReport = ADShow.isRt(context);
    // A non-empty type-12 id starts with the self-rendered ad; otherwise the express template or
    // interstitial is tried. A checkActivity throw raised inside these loaders is not caught here,
    // so it leaves the constructor.
    String posId = getUnifiedPosId(context);
    boolean isUnified = posId != null && posId.length() > 0;
    if (isUnified) {
      loadUnifiedAd();
    } else {
      loadExpressOrInterstitial();
    }
  }

  /**
   * Runs on the main thread, posted by NativeUnifiedListener. Only the first ad in the list is
   * used; an empty list makes get(0) throw, and the outer catch only logs it.
   */
  private synchronized void addUnifiedAd(List<NativeUnifiedADData> ads) {
    try {
      checkActivity();
      if (isReport)
        ReportUtil.reportRequestSucc(activity, 1, 12, getUnifiedPosId(activity));//上报拉取成功广告总量
      nativeAdData = null;
      nativeAdData = ads.get(0);
      ViewGroup view = null;
      if (container != null) {
        NativeUnifiedADData adData = nativeAdData;
        if (adData != null) {
          // The pattern type picks the template: 3 uses the three-image view, 1 or 2 the big-image
          // view, 4 the icon view; any other value leaves view null and takes the error branch
          // below. Each template hides its own button view.
          if (adData.getAdPatternType() == 3) {
            AdNative3Image res = new AdNative3Image(activity);
            res.setText(adData.getDesc());
            res.setTitle(adData.getTitle());
            res.setImages(adData.getImgList());
            res.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
            res.buttonView.setVisibility(View.GONE);
            view = res;
          } else if (adData.getAdPatternType() == 2 || adData.getAdPatternType() == 1) {
            AdNative2Image2Text res = new AdNative2Image2Text(activity);
            res.setTitle(adData.getTitle());
            res.setText(adData.getDesc());
            res.setBigImage(adData.getImgUrl());
            res.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
            res.mediaView.setVisibility(View.GONE);
            res.imageView.setVisibility(View.VISIBLE);
            res.buttonView.setVisibility(View.GONE);
            view = res;
          } else if (adData.getAdPatternType() == 4) {
            AdNative1Image2Text res = new AdNative1Image2Text(activity);
            res.setBigImage(adData.getIconUrl());
            res.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
            res.setTitle(adData.getTitle());
            res.setText(adData.getDesc());
            res.buttonView.setVisibility(View.GONE);
            view = res;
          }
          if (view != null) {
            // Old children are removed so the container holds only this ad's wrapper.
            if (container != null && container.getChildCount() > 0)
              container.removeAllViews();
            // The ad view is wrapped in a NativeAdContainer because bindAdToView below binds to
            // that container.
            NativeAdContainer adContainer = new NativeAdContainer(activity);
            ViewGroup.LayoutParams layoutParams = buildLayoutParams();
            container.addView(adContainer, layoutParams);

            view.setBackgroundResource(android.R.color.white);

            List<View> clickableViews = new ArrayList<>();
            //如果模板中没有按钮，这里就只传一个ImageView或其他主要View
            clickableViews.add(view);
            adContainer.addView(view, new ViewGroup.LayoutParams(-1, -1));
            // The close button is added after the ad view, so it comes later in the child order;
            // it is not in clickableViews and its own listener handles its taps.
            addCloseButton(adContainer).setOnClickListener(new CloseClickListener(adData));

            // Binds clicks and exposure to the SDK, then attaches nativeEventListener so clicks
            // and errors are reported and errors trigger the fallback.
            nativeAdData.bindAdToView(activity, adContainer, null, clickableViews);
            nativeAdData.setNativeAdEventListener(nativeEventListener);

            if (autoShow) {
              // With autoShow, show() finds interstitialAD null and opens the dialog through
              // showDialog.
              show();
            }
          }
          else {
            NSLog.i("ad", "不支持的原生广告模板类型：" + adData.getAdPatternType());
            if (listener != null) {
              listener.onError(new ADError(-1, "不支持的原生广告模板类型"));
            }
            // An unsupported template discards the loaded ad and returns before onSuccess is
            // reached.
            destroyAd();
            return;
          }
        }
        // Requires nativeUnifiedAD, so no success is reported if destroyAd cleared the loader in
        // the meantime.
        if (listener != null && nativeUnifiedAD != null) {
          listener.onSuccess();
        }
      } else {
        if (listener != null && nativeUnifiedAD != null) {
          listener.onError(new ADError(-1, "广告容器为null"));
        }
        try {
          destroyAd();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      NSLog.e("ad", "addAd", e);
    }
  }


  private void loadUnifiedAd() {
    // destroyAd sets container to null, so the check below always builds a fresh FrameLayout here.
    destroyAd();
    checkActivity();
    if (container == null) {
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      container = new FrameLayout(activity);
    }

    String posId = getUnifiedPosId(activity);
    nativeUnifiedAD = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new NativeUnifiedListener());
    if (isReport)
      ReportUtil.reportRequest(activity, 1, 12, getUnifiedPosId(activity));//上报拉取总量

    // The load is deferred 100 ms through a Handler on the calling thread's looper; the null check
    // skips it if destroyAd ran during the delay.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (nativeUnifiedAD != null) {
          nativeUnifiedAD.loadData(1);
        }
      }
    }, 100L);
  }

  /**
   * Portrait prefers type 7 (cached in unifiedPosId) and falls back to type 1; landscape does the
   * reverse. Example: portrait, type 7 empty, type 1 returns "X": "X" is returned and kept in
   * posIdLandscape, but unifiedPosId stays empty, so the next portrait call queries type 7 again
   * first. If both lookups are empty, the empty cached value is returned.
   */
  private String choosePosId(Context context) {
    String res;
    if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (TextUtils.isEmpty(unifiedPosId)) {
        unifiedPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
        if (TextUtils.isEmpty(unifiedPosId)) {
          NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
          posIdLandscape = ADShow.getInstance().getPOSID(context, 1, target, 1);
          if (!TextUtils.isEmpty(posIdLandscape))
            return posIdLandscape;
          NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
        }
      }

      res = unifiedPosId;
    }
    else {
      if (TextUtils.isEmpty(posIdLandscape)) {
        posIdLandscape = ADShow.getInstance().getPOSID(context, 1, target, 1);
        if (TextUtils.isEmpty(posIdLandscape)) {
          NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
          unifiedPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
          if (!TextUtils.isEmpty(unifiedPosId))
            return unifiedPosId;
          NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
        }
      }
      res = posIdLandscape;
    }
    return res;
  }

  /**
   * Portrait uses the type-7 app id when it is non-empty and otherwise type 1; landscape always
   * uses type 1.
   */
  private String chooseAppId(Context context) {
    String res;
    if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      String appId = ADShow.getInstance().getAppId(context, 7, target, 1);

      if (!TextUtils.isEmpty(appId)) {
        res = appId;
      }
      else {
        res = ADShow.getInstance().getAppId(context, 1, target, 1);
      }
    }
    else {
      res = ADShow.getInstance().getAppId(context, 1, target, 1);
    }
    return res;
  }

  private void loadInterstitial() {
    // Clears any express or self-rendered state so show() will route to the interstitial created
    // below.
    destroyAd();
    expressAd = null;
    checkActivity();
    String posId = choosePosId(activity);
    // With an empty id and a listener present, the listener gets an error and no interstitial is
    // created.
    if (TsUtil.isEmpty(posId) && listener != null) {
      listener.onError(new ADError(-1, "无普通广告位"));
    } else {
      this.interstitialAD = new UnifiedInterstitialAD(activity, chooseAppId(activity), posId, new InterstitialListener());
      if (isReport)
        ReportUtil.reportRequest(activity, 1, 1, posId);//上报拉取总量

      // Same 100 ms deferral as the other loaders; a destroyAd during the delay leaves
      // interstitialAD null and skips the load.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (interstitialAD != null) {
            interstitialAD.loadAD();
          }
        }
      }, 100L);
    }
  }

  /**
   * 加载原生模板
   */
  private void loadExpressAd() {
    // destroyAd nulls container, so a new FrameLayout is always created below for the express
    // view.
    destroyAd();
    interstitialAD = null;
    checkActivity();
    if (container == null) {
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      container = new FrameLayout(activity);
    }

    String posId = getExpressPosId(activity);
    // The width comes from buildExpressSize in dp; the app id uses type 11 to match the type-11
    // position id.
    expressAd = new NativeExpressAD(activity, buildExpressSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId, new NativeExpressAD.NativeExpressADListener(){

      @Override
      public void onADLoaded(List<NativeExpressADView> list) {
        // An empty result is treated like no ad: the interstitial is loaded next, on the main
        // looper.
        if (list == null || list.size() == 0) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              try {
                loadInterstitial();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        } else {
          if (isReport)
            ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));//上报拉取成功广告总量
          // Only the first view is used; it is rendered and added at once, so onSuccess fires on
          // load without waiting for onRenderSuccess.
          expressAdView = list.get(0);
          expressAdView.render();
          if (container != null) {
            if (container.getChildCount() > 0) {
              container.removeAllViews();
            }
            container.addView(expressAdView);
            if (autoShow) {
              show();
            }
          }
          if (listener != null) {
            listener.onSuccess();
          }
        }
      }

      @Override
      public void onRenderSuccess(NativeExpressADView ad) {

      }

      @Override
      public void onRenderFail(NativeExpressADView ad) {
        // A render failure falls back to the interstitial, which starts with destroyAd and
        // discards this express ad.
        NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              loadInterstitial();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }

      @Override
      public void onADExposure(NativeExpressADView ad) {

      }

      @Override
      public void onADClicked(NativeExpressADView ad) {
        if (isReport)
          ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));//上报点击量
      }

      @Override
      public void onADClosed(NativeExpressADView ad) {
        // onClose is sent before destroyAd tears down the view and dialog.
        if (listener != null && activity != null) {
          listener.onClose();
        }
        try {
          destroyAd();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onADLeftApplication(NativeExpressADView ad) {

      }

      @Override
      public void onADOpenOverlay(NativeExpressADView ad) {

      }

      @Override
      public void onADCloseOverlay(NativeExpressADView ad) {

      }

      @Override
      public void onNoAD(AdError error) {
        // Records the failure under type 11, then falls back to the interstitial on the main
        // looper.
        NSLog.i("ad", "没有原生模板，取原生interstitial");
        if (isReport)
          ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), error.getErrorMsg());//上报拉取失败广告总量

        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              loadInterstitial();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    });
    expressAd.setVideoOption(new VideoOption.Builder()
        .setAutoPlayPolicy(0)
        .setAutoPlayMuted(false) // 自动播放时不静音
        .build());
    expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
    if (isReport)
      ReportUtil.reportRequest(activity, 1, 11, posId);//上报拉取总量
    // Deferred 100 ms; the null check skips the load if destroyAd cleared expressAd first.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (expressAd != null) {
          expressAd.loadAD(1);
        }
      }
    }, 100L);
  }

  /**
   * Called by the constructor, loadAd and both self-rendered failure callbacks; a non-empty
   * type-11 id selects the express template, otherwise the interstitial.
   */
  private void loadExpressOrInterstitial() {
    String posId = getExpressPosId(activity);
    if (posId == null || posId.length() <= 0) {
      loadInterstitial();
    } else {
      loadExpressAd();
    }
  }

  /**
   * Caches the type-11 id; an empty lookup is returned as is and, because the cache test is
   * isEmpty, retried on the next call.
   */
  private String getExpressPosId(Context context) {
    if (TextUtils.isEmpty(expressPosId)) {
      expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
      if (TextUtils.isEmpty(expressPosId)) {
        NSLog.i("ad", "插屏ID空 1->11-> null");
        return expressPosId;
      }
    }
    return expressPosId;
  }

  /**
   * Caches the type-12 id with the same retry-on-empty rule; the result decides whether the
   * self-rendered path runs at all.
   */
  private String getUnifiedPosId(Context context) {
    if (TextUtils.isEmpty(posIdAlt)) {
      posIdAlt = ADShow.getInstance().getPOSID(context, 12, target, 1);
      if (TextUtils.isEmpty(posIdAlt)) {
        NSLog.i("ad", "插屏ID空 1->12-> null");
      }
    }
    return posIdAlt;
  }

  /**
   * Takes the width in dp from heightPixels in landscape and widthPixels in portrait, rounding by
   * adding 0.5. Example: portrait, 1080 px wide at density 3.0 gives 360 dp, minus 30 gives 330
   * dp. Without an activity or with another orientation, 340 − 30 = 310 dp is used.
   */
  private ADSize buildExpressSize() {
    int w = 340;
    if (activity != null) {
      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager()
          .getDefaultDisplay()
          .getMetrics(dm);
      int orientation = activity.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        w = (int) (dm.heightPixels / dm.density + 0.5f);
      } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        w = (int) (dm.widthPixels / dm.density + 0.5f);
      }
    }
    return new ADSize(w - 30, ViewGroup.LayoutParams.WRAP_CONTENT); // 单位是dp
  }

  /**
   * Turns the express width into layout params for the self-rendered wrapper: -1 and -2 map to
   * MATCH_PARENT and WRAP_CONTENT, positive values go through DeUtil.dip2px, and height is always
   * WRAP_CONTENT.
   */
  private ViewGroup.LayoutParams buildLayoutParams() {
    ADSize size = buildExpressSize();
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int w = size.getWidth();
    if (w == -1) {
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    } else if (w == -2) {
      lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else if (w > 0) {
      lp.width = DeUtil.dip2px(activity, w);
    } // 非以上值时，可直接设置大于0的int型，代表宽度，单位为dp
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    return lp;
  }

  /**
   * Forwards a view click to the data ref's onClicked when one was given.
   */
  class DataRefClickListener implements View.OnClickListener {
    private NativeADDataRef dataRef;

    private DataRefClickListener(NativeADDataRef dataRef) {
      this.dataRef = dataRef;
    }

    @Override
    public void onClick(View v) {
      if (dataRef != null) {
        dataRef.onClicked(v);
      }
    }
  }

  /**
   * Listener bound to the self-rendered ad in addUnifiedAd: clicks are reported under type 12, and
   * errors take the same fallback as NativeUnifiedListener.onNoAD.
   */
  private NativeADEventListener nativeEventListener = new NativeADEventListener() {

    @Override
    public void onADClicked() {
      if (isReport)
        ReportUtil.reportClick(activity, 1, 12, getUnifiedPosId(activity));//上报点击量
    }

    @Override
    public void onADError(final AdError error) {
      NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");

      if (isReport)
        ReportUtil.reportRequestError(activity, 1, 12, getUnifiedPosId(activity), error.getErrorMsg());

      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            loadExpressOrInterstitial();
          } catch (Exception e) {
            e.printStackTrace();
            NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
            if (listener != null) {
              listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
          }
        }
      });
    }

    @Override
    public void onADExposed() {
    }

    @Override
    public void onADStatusChanged() {
    }
  };

  class NativeUnifiedListener implements NativeADUnifiedListener {
    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
      // Posts to the main looper so the views in addUnifiedAd are built on the main thread.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          addUnifiedAd(list);
        }
      });
    }

    @Override
    public void onNoAD(AdError error) {
      NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
      if (isReport)
        ReportUtil.reportRequestError(activity, 1, 12, getUnifiedPosId(activity), error.getErrorMsg());//上报拉取失败广告总量

      // Falls back to express or interstitial; if that throws, the original SDK error code and
      // message are passed to the listener.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            loadExpressOrInterstitial();
          } catch (Exception e) {
            e.printStackTrace();
            NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
            if (listener != null) {
              listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
          }
        }
      });
    }

  }

  class InterstitialListener implements UnifiedInterstitialADListener {
    @Override
    public void onNoAD(AdError error) {
      if (listener != null) {
        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
      }
      NSLog.e("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
      if (isReport)
        ReportUtil.reportRequestError(activity, 1, 1, choosePosId(activity), error.getErrorMsg());//上报拉取失败广告总量
    }

    @Override
    public void onADReceive() {
      if (isReport)
        ReportUtil.reportRequestSucc(activity, 1, 1, choosePosId(activity));//上报拉取成功广告总量
      // With autoShow, the interstitial is shown as a popup window rather than through show(); the
      // activity overload is used while the activity is not finishing.
      if (autoShow) {
        if (interstitialAD != null) {
          if (activity != null && !activity.isFinishing()) {
            interstitialAD.showAsPopupWindow(activity);
          } else {
            interstitialAD.showAsPopupWindow();
          }
        }
      }
      // Success is reported after the optional display, and only while interstitialAD is still
      // set.
      if (listener != null && interstitialAD != null) {
        listener.onSuccess();
      }
    }

    @Override
    public void onADExposure() {
    }

    @Override
    public void onADClicked() {
      if (isReport)
        ReportUtil.reportClick(activity, 1, 1, choosePosId(activity));//上报点击量
    }

    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADClosed() {
      // onClose is sent before destroyAd releases the interstitial.
      if (listener != null) {
        listener.onClose();
      }
      try {
        destroyAd();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onADOpened() {

    }

  }

  private void showDialog() {
    // An already showing dialog is dismissed before a new one replaces the field.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = new Dialog(activity);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.show();
    // A view can have only one parent, so container is detached from any earlier parent before it
    // becomes the dialog content.
    if (container.getParent() instanceof ViewGroup) {
      ((ViewGroup) container.getParent()).removeView(container);
    }
    dialog.setContentView(container);
    // Both branches dim the window behind by 0.5; API 14 and later use setDimAmount, older ones
    // set the attribute and FLAG_DIM_BEHIND.
    if (Build.VERSION.SDK_INT >= 14) {
      dialog.getWindow().setDimAmount(0.5f);
    } else {
      WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
      params.dimAmount = 0.5f;
      dialog.getWindow().setAttributes(params);
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    // A transparent window background leaves only container's content visible.
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    if (isReport) {
      // A live self-rendered loader marks this as a type-12 exposure; otherwise it is counted
      // under type 11.
      if (nativeUnifiedAD != null)
        ReportUtil.reportExposured(activity, 2, 12, getUnifiedPosId(activity));//上报曝光量
      else
        ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));//上报曝光量
    }
  }

  /**
   * Called at the start of every load and on every close. It releases the interstitial, empties
   * and drops container, dismisses the dialog, and nulls the loaders so pending 100 ms load
   * runnables skip their calls.
   */
  private void destroyAd() {
    if (interstitialAD != null) {
      interstitialAD.destroy();
      interstitialAD = null;
    }
    if (expressAdView != null) {
      expressAdView.destroy();
    }
    if (nativeAdData != null) {
      nativeAdData = null;
    }
    if (container != null) {
      container.removeAllViews();
      container = null;
    }
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = null;
    expressAd = null;
    nativeUnifiedAD = null;
  }

  /**
   * Notifies the listener, then throws the checked Exception without wrapping it. loadAd and
   * addUnifiedAd catch it; on the constructor's path it is not caught.
   */
  private void checkActivity() {
    if (!TsUtil.isValidActivity(activity)) {
      if (listener != null) {
        listener.onError(new ADError(-1, "Activity is not running"));
      }
      Exception e = new Exception("Activity is not running");
      NSLog.e("ad", "adinterstitial.precondition", e);
      throw sneakyThrow(e);
    }
  }

  // 不声明受检异常直接抛出
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  @Override
  public void loadAd() {
    try {
      destroyAd();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      checkActivity();
      String posId = getUnifiedPosId(activity);
      boolean isUnified = posId != null && posId.length() > 0;
      if (isUnified) {
        loadUnifiedAd();
      } else {
        loadExpressOrInterstitial();
      }
    } catch (Exception e) {
      NSLog.e("ad", "AInterstitial.loadAd", e);
    }
  }

  @Override
  public void closeAd() {
    try {
      destroyAd();
    } catch (Exception e) {
      NSLog.e("ad", "closeAd", e);
    }
  }

  @Override
  public void show() {
    if (interstitialAD != null) {
      if (activity != null && !activity.isFinishing()) {
        interstitialAD.show(activity);
      } else {
        interstitialAD.show();
      }
      if (isReport)
        ReportUtil.reportExposured(activity, 2, 1, choosePosId(activity));//上报曝光量
    } else {
      if (container != null) {
        showDialog();
      }
    }
  }

  @Override
  public void showAsPopupWindow() {
    if (interstitialAD != null) {
      if (activity != null && !activity.isFinishing()) {
        interstitialAD.showAsPopupWindow(activity);
      } else {
        interstitialAD.showAsPopupWindow();
      }
      if (isReport)
        ReportUtil.reportExposured(activity, 2, 1, choosePosId(activity));//上报曝光量
    } else {
      if (container != null) {
        showDialog();
      }
    }
  }

  /**
   * Builds a 30 dp round, translucent black "╳" button in the top-right corner with 2 dp margins,
   * adds it to adContainer and returns it so the caller can attach a click listener.
   */
  private TextView addCloseButton(ViewGroup adContainer) {
    TextView closeBt;
    closeBt = new TextView(activity);
    closeBt.setTextColor(Color.WHITE);
    closeBt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    closeBt.setText("╳");
    closeBt.setGravity(Gravity.CENTER);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(Color.parseColor("#4D000000"));
    drawable.setCornerRadius(DeUtil.dip2px(activity, 15));
    // setBackground exists from API 16; older versions use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= 16) {
      closeBt.setBackground(drawable);
    } else {
      closeBt.setBackgroundDrawable(drawable);
    }

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeUtil.dip2px(activity, 30), DeUtil.dip2px(activity, 30));
    params.gravity = Gravity.RIGHT | Gravity.TOP;
    params.topMargin = DeUtil.dip2px(activity, 2);
    params.rightMargin = DeUtil.dip2px(activity, 2);
    adContainer.addView(closeBt, params);

    return closeBt;
  }

  class CloseClickListener implements View.OnClickListener {
    private boolean clicked;
    private NativeUnifiedADData adData;

    private CloseClickListener(NativeUnifiedADData ad) {
      this.adData = ad;
    }

    @Override
    public void onClick(View v) {
      if (listener != null) {
        //广告关闭回调
        listener.onClose();
      }
      try {
        destroyAd();
      } catch (Exception e) {
        NSLog.e("ad", "adnativecustom.closedClick", e);
        try {
          destroyAd();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    }
  }

}
