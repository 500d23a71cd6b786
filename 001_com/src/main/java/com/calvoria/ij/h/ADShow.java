/*
 * Routes an app's ad requests to one of several ad platform implementations, chosen per request
 * from a position table that a server supplies. init records the media code and asks the server,
 * with a blocking call, whether ads are on and which app IDs and positions to use. It keeps the
 * answers both in static fields and in the default SharedPreferences, starts the two third-party
 * SDKs and posts device details. The singleton's add* and ad* factories check the static adEnabled
 * flag and hand off to inner wrapper classes. Those wrappers pick a platform code from a persisted
 * counter and the shared static AdPlatformSelector cache, build the matching implementation, and
 * most of them move on to the next platform when it reports an error. Until init has run,
 * adEnabled stays true and every lookup falls back to whatever earlier runs stored in preferences.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.calvoria.ad.AdPlatformSelector;
import com.calvoria.ad.AdPositionList;
import com.calvoria.ad.AdSlot2;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.ao.ANativeCustomList;
import com.calvoria.ij.h.ao.ANativeExpress;
import com.calvoria.ij.h.ao.ANativeExpressList;
import com.calvoria.ij.h.ao.ANativeMedia;
import com.calvoria.ij.h.ao.ANativeMediaList;
import com.calvoria.ij.h.ao.ANativeMediaPaster;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.net.ApiService;
import com.calvoria.ij.h.net.HttpCallback;
import com.calvoria.ij.h.net.HttpMethod;
import com.calvoria.ij.h.net.Request;
import com.calvoria.ij.h.net.Response;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.EsUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.interstitial.BannerAd;
import com.calvoria.ij.interstitial.FADInterstitialAd;
import com.calvoria.ij.interstitial.FadSplashLoader;
import com.calvoria.ij.interstitial.GdtSplashLoader;
import com.calvoria.ij.interstitial.GdtUnifiedSplashLoader;
import com.calvoria.ij.interstitial.InterstitialAd;
import com.calvoria.ij.interstitial.InterstitialAd2;
import com.calvoria.ij.interstitial.MediaPaster;
import com.calvoria.ij.interstitial.NativeBannerAd;
import com.calvoria.ij.interstitial.NativeCustomAd;
import com.calvoria.ij.interstitial.NativeCustomAd2;
import com.calvoria.ij.interstitial.NativeCustomAd3;
import com.calvoria.ij.interstitial.NativeCustomAd4;
import com.calvoria.ij.interstitial.NativeCustomListAd;
import com.calvoria.ij.interstitial.NativeExpressAd;
import com.calvoria.ij.interstitial.NativeExpressAdList;
import com.calvoria.ij.interstitial.NativeMediaListLoader;
import com.calvoria.ij.interstitial.NativeMediaManager;
import com.calvoria.ij.interstitial.RewardNativeAd;
import com.calvoria.ij.interstitial.RewardPlatform1;
import com.calvoria.ij.interstitial.TTRewardAd;
import com.calvoria.ij.interstitial.TtBanner;
import com.calvoria.ij.interstitial.TtInterstitialAd;
import com.calvoria.ij.interstitial.TtRewardNativeAd;
import com.calvoria.ij.interstitial.TtSplashLoader;
import com.ij.f.d.ad.FADConfig;
import com.ij.f.d.ad.FADSDK;
import com.qq.e.ads.cfg.MultiProcessFlag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide facade: every piece of configuration lives in static fields, so all wrapper objects
 * and lookups see one shared state no matter which instance method created them.
 */
public class ADShow {
    public static final String TAG = "ad";
    public static final String VERSION = "1.1.8";

    /**
     * Read live by isDebug, which gates the extra logging and toasts on platform switches.
     * initTtSdk and initFadSdk copy it into the SDK configs once, so setDebug has to run before
     * init for those configs to see it.
     */
    private static boolean debug = false;
    /**
     * -1 means no server answer has been applied in this process. fetchAdEnabledState replaces it
     * with the IsTotal value or with 0. isRt reads the stored AD_IsTotal preference only while it
     * is still -1.
     */
    private static int adIsTotal = -1;

    /**
     * Starts as true, so the factories work before init or when the server can't be reached. Only
     * a 200 answer in fetchAdEnabledState can change it.
     */
    private static boolean adEnabled = true; // 广告服务是否启用
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one objectMap.
     */
    private static ADShow instance = new ADShow();

    /**
     * Shared by every wrapper and lookup. A null or empty value triggers loadCacheConfig.
     * cachePositions replaces it after a fetch, and a disabled answer sets it back to null.
     */
    private static AdPlatformSelector cache = null;
    /**
     * Public and mutable. init sets it and also persists it as AD_MediumCode. It is sent with each
     * server request and, through hashCode(), forms part of the key string for the stored position
     * table.
     */
    public static String MediumCode = "";
    /**
     * AppID from the server, persisted as APPID. getAppId returns it when the cache has no entry,
     * and it forms the front of the key string used for the stored table.
     */
    private static String appId = "";
    /**
     * AppID1 from the server. fetchAdEnabledState is the only code that assigns it, and nothing
     * reloads it from the APPID2 preference, so initTtSdk sees it only when this process got an
     * enabled answer.
     */
    private static String appId2 = "";

    /**
     * Private so that getInstance's eager object stays the only one.
     */
    private ADShow() {
    }

    /**
     * Reads the asset gdtucfg as UTF-8 JSON and returns its gdt_m_c string. A missing asset, empty
     * content, invalid JSON or a missing key is logged and yields an empty string. In that case
     * init stores an empty media code, and fetchAdEnabledState returns at once without contacting
     * the server.
     */
    private static String readMediaCodeFromAssets(Context context) {
        try {
            InputStream input = context.getAssets().open("gdtucfg");
            // The buffer is sized by available() and filled with a single read call before the
            // stream is closed.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();

            String content = new String(buffer, "utf-8");
            if (content == null || content.length() == 0) {
                NSLog.e(TAG, "未获取mediaCode", new Exception("gdtucfg"));
            } else {
                JSONObject json = new JSONObject(content);
                if (json.has("gdt_m_c")) {
                    return json.getString("gdt_m_c");
                } else {
                    NSLog.e(TAG, "未配置mediaCode", new Exception("gdtucfg"));
                }
            }
        } catch (Exception e) {
            NSLog.e(TAG, "获取mediaCode失败：", e);
        }
        return "";
    }

    /**
     * Blocking server check that decides adEnabled and, when the answer is positive, refreshes the
     * app IDs, IsTotal and the position table. It is static synchronized, so calls from init and
     * from getAppId run one at a time. With an empty media code it does nothing. With a null or
     * non-200 response every field keeps its value, so a device that is offline at start keeps
     * adEnabled true and keeps the table stored by earlier runs.
     */
    private static synchronized void fetchAdEnabledState(Context context) {
        if (MediumCode == null || MediumCode.length() <= 0) return;

        Response response = new MService().checkADEnabled(MediumCode);
        if (response != null && response.getCode() == 200) {
            // Any 200 answer first turns ads off, and only a body whose Enabled is true turns them
            // back on. If the body isn't valid JSON, the catch leaves adEnabled false without
            // running the clearing block below.
            adEnabled = false;

            String body = response.getBody();
            try {
                SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
                JSONObject json = new JSONObject(body);
                if (json.has("Enabled") && json.getBoolean("Enabled")) {
                    adEnabled = true;
                    // Each ID present in the body is written both to memory and to preferences.
                    // When one is absent, its preference is removed but the in-memory value stays
                    // as it was.
                    if (json.has("AppID")) {
                        appId = json.getString("AppID");
                        perf.edit().putString("APPID", appId).commit();
                    } else {
                        perf.edit().remove("APPID").commit();
                    }
                    if (json.has("AppID1")) {
                        appId2 = json.getString("AppID1");
                        perf.edit().putString("APPID2", appId2).commit();
                    } else {
                        perf.edit().remove("APPID2").commit();
                    }
                    // A missing IsTotal sets adIsTotal to 0 rather than -1, so isRt stops
                    // consulting preferences for the rest of the process.
                    if (json.has("IsTotal")) {
                        adIsTotal = json.getInt("IsTotal");
                        perf.edit().putInt("AD_IsTotal", json.getInt("IsTotal")).commit();
                    } else {
                        adIsTotal = 0;
                        perf.edit().remove("AD_IsTotal").commit();
                    }
                    // 获取广告ID
                    response = new MService().loadPositionID(MediumCode);
                    // The table is requested only after appId has been updated, because
                    // cachePositions builds its storage key from appId. A failed request leaves
                    // the previous stored table and cache in place.
                    if (response != null && response.getCode() == 200) {
                        new MService().cachePositions(response.getBody(), context);
                    } else {
                        NSLog.e(TAG, "loadPositionID,接口调用失败",
                                new Exception(response == null ? "接口调用失败" : response.getMessage()));
                    }
                }
                // On a disabled answer the in-memory IDs and the cache are dropped and the stored
                // table and IDs are removed. Later lookups in this process then return empty
                // values, and loadCacheConfig finds nothing to rebuild. AD_IsTotal and adIsTotal
                // are left unchanged here.
                if (!adEnabled) {
                    appId = "";
                    appId2 = "";
                    cache = null;
                    NSLog.i(TAG, "不允许开启AD[" + MediumCode + "]");
                    perf.edit().remove("gdt_tt_").remove("APPID").remove("APPID2").commit();
                }
            } catch (JSONException e) {
                NSLog.e(TAG, "判断是否开启广告失败[" + MediumCode + "]", e);
            }
        }
    }

    /**
     * Rebuilds an AdPlatformSelector from the stored gdt_tt_ string. It first refills appId and
     * MediumCode from preferences when they are empty, so the key string can match the one used at
     * write time. It returns null when the string is missing, when EsUtil.d or JSON parsing
     * throws, or when the array is empty. Callers treat null as "no table" and simply try again on
     * their next lookup.
     */
    private synchronized AdPlatformSelector loadCacheConfig(Context context) {
        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(appId)) {
            appId = perf.getString("APPID", "");
        }
        if (TextUtils.isEmpty(MediumCode)) {
            MediumCode = perf.getString("AD_MediumCode", "");
        }
        String content = perf.getString("gdt_tt_", ""); // 广告ID缓存
        try {
            // The key string is appId followed by MediumCode.hashCode() in decimal. For example,
            // appId "a1" with a hash of -7 gives "a1-7". If either value changes between
            // putEncryptedString and this read, a different key string is handed to EsUtil.d.
            content = EsUtil.d(content, appId + MediumCode.hashCode());
            JSONArray json = new JSONArray(content);
            if (json != null && json.length() > 0) {
                return new AdPlatformSelector(json);
            }
        } catch (Exception e) {
            // The log shows whatever content holds at that point: the EsUtil.d result if that call
            // returned, otherwise the raw stored string.
            NSLog.e(TAG, "cache,解析body[" + content + "]失败", e);
        }
        return null;
    }

    private String getPrefString(Context context, String key) {
        // Returns an empty string for a missing key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    // 以下为三方SDK初始化-----------------------------------------------------------------------------------------------------
    private static void initTtSdk(Context context, boolean multiProcess) {
        // The SDK is started only when appId2 is non-empty, which requires fetchAdEnabledState to
        // have read an AppID1 earlier in this process. Both debug and the multiProcess argument
        // are read at this moment.
        if (TsUtil.isEmpty(appId2)) {
            NSLog.i(TAG, "网盟appId空");
        } else {
            TTAdConfig config = new TTAdConfig.Builder()//
                    .appId(appId2)
                    .useTextureView(true) // 使用TextureView控件播放视频
                    .appName("APP")
                    .titleBarTheme(1)// 落地页主题
                    .allowShowNotify(false) // 是否允许sdk展示通知栏信息
                    .allowShowPageWhenScreenLock(false) // 是否在锁屏场景支持展示广告落地页
                    .debug(debug)
                    .directDownloadNetworkType(4, 5, 3) // 允许直接下载的网络状态集合
                    .supportMultiProcess(multiProcess) //true多进程适配
                    .build();
            // The application context is used, so an Activity passed to init is not handed to the
            // SDK.
            TTAdSdk.init(context.getApplicationContext(), config); // 初始化sdk
        }
    }

    private static void initFadSdk(Context context) {
        // Unlike initTtSdk, this runs whether ads are enabled or not. It takes the media code and
        // DeUtil.getSerialNo as they stand at init time, and its appId is set to an empty literal.
        FADConfig config = new FADConfig.Builder(context.getApplicationContext())
                .appId("")
                .debug(debug)
                .mediaCode(MediumCode)
                .serialNo(DeUtil.getSerialNo())
                .build();
        FADSDK.init(context.getApplicationContext(), config);
    }

    /**
     * 获取单例对象
     */
    public static ADShow getInstance() {
        // Instance methods exist mainly so the inner wrapper classes can reach the outer object.
        // All real state is static, apart from objectMap.
        return instance;
    }

    public static boolean isMultiProcess() {
        // Reads the flag that setMultiProcess writes. init does not consult it when starting the
        // SDK.
        return MultiProcessFlag.isMultiProcess();
    }

    /**
     * 检查服务是否开启
     */
    private boolean checkAdEnabled(ADListener listener) {
        // When ads are off, reports error -9999 to the listener and returns false, and the calling
        // factory then returns null. With a null listener it instead throws a checked Exception
        // through sneakyThrow, so the public factories can raise a checked exception their
        // signatures don't declare. Callers passing null should catch Exception.
        if (!adEnabled) {
            if (listener == null) {
                throw sneakyThrow(new Exception("未开启广告服务"));
            } else {
                ADError error = new ADError(-9999, "未开启广告服务");
                listener.onError(error);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查服务是否开启
     */
    private boolean checkAdEnabled(ADNativeCustomListener listener) {
        // Same rule as the ADListener overload, for native custom listeners: the error goes to the
        // listener, or is thrown when the listener is null.
        if (!adEnabled) {
            if (listener == null) {
                throw sneakyThrow(new Exception("未开启广告服务"));
            } else {
                ADError error = new ADError(-9999, "未开启广告服务");
                listener.onError(error);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查服务是否开启
     */
    private boolean checkAdEnabled(ADRewardListener listener) {
        // Same rule as the ADListener overload, for reward listeners, which both the reward and
        // the preloaded video factories use.
        if (!adEnabled) {
            if (listener == null) {
                throw sneakyThrow(new Exception("未开启广告服务"));
            } else {
                ADError error = new ADError(-9999, "未开启广告服务");
                listener.onError(error);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查服务是否开启
     */
    private boolean checkAdEnabled(ADSplashListener listener) {
        // Same rule as the ADListener overload, for splash listeners.
        if (!adEnabled) {
            if (listener == null) {
                throw sneakyThrow(new Exception("未开启广告服务"));
            } else {
                ADError error = new ADError(-9999, "未开启广告服务");
                listener.onError(error);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 保存广点通原生广告版本
     *
     * @param version
     */
    public static void setNativeVersion(Context context, float version) {
        // Stored under GDTNATIVE_V, which the native custom, splash, interstitial and banner
        // wrappers read each time they choose platform 1. Exactly 2.0f selects their alternate
        // implementation class; any other value, including the default 1f, selects the first one.
        // Call it before creating those ads for it to take effect.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("GDTNATIVE_V", version).commit();
    }

    public static void init(Context context) {
        // Takes the media code from the gdtucfg asset. An unreadable asset gives an empty code,
        // which skips the server check.
        init(readMediaCodeFromAssets(context), context);
    }

    public static void init(String mediaCode, Context context) {
        // The order matters: the code is set and persisted first, then the server is asked, and
        // only then are the SDKs started, because initTtSdk needs the appId2 that the answer
        // supplies.
        MediumCode = mediaCode;

        // Persisted so that loadCacheConfig can recover the code in a later process that touches
        // the cache before init runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("AD_MediumCode", MediumCode).commit();

        // Blocks the calling thread for up to two network round trips made on helper threads.
        fetchAdEnabledState(context);

        // The multi-process argument is passed as false here, whatever setMultiProcess recorded.
        ADShow.initTtSdk(context, false); // 其他广告SDK
        ADShow.initFadSdk(context); // 自有广告SDK

        //非开启状态弹出提示
        if (isDebug() && !adEnabled) {
            try {
                Toast.makeText(context, "未开启广告服务", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }

        // 上传设备信息------------------------------------------------------------------------------------------------------------
        ApiService client = ApiService.getInstance();
        JSONObject json = DeUtil.description(context);
        // A JSONException from put is only printed; the device info is still posted, without
        // MediumCode.
        try {
            json.put("MediumCode", MediumCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The post is asynchronous through HttpCallback: init returns without waiting, and both
        // outcomes are only logged.
        client.postDeviceInfo(json.toString(), new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                NSLog.i(TAG, "onComplete/response:" + response.getBody());
            }

            @Override
            public void onError(Throwable e) {
                NSLog.e(TAG, "postDeviceInfo", e);
            }
        });
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Returns true only for an IsTotal of 1. While adIsTotal is -1 and a context is given, a
     * stored AD_IsTotal decides: stored 1 gives true, stored 0 gives false. With no stored value
     * or a null context it falls through to adIsTotal, which is -1 at that point and gives false.
     * Once a server answer has set adIsTotal, the preference is no longer read.
     */
    public static boolean isRt(Context context) {
        if ((context != null) && (adIsTotal == -1)) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            if (preferences.contains("AD_IsTotal")) {
                int isTotal = preferences.getInt("AD_IsTotal", 0);
                Log.d("IsTotal", isTotal + "");
                if (1 == isTotal) {
                    return true;
                }
                return false;
            }
        }
        if (adIsTotal == 1) {
            return true;
        }
        return false;

    }

    /**
     * 设置是否为调试模式
     *
     * @param debug
     */
    public static void setDebug(boolean debug) {
        // isDebug sees the change at once, but SDK configs built earlier in init keep the old
        // value.
        ADShow.debug = debug;
    }

    /**
     * 设置SDK多进程支持
     *
     * @param flag
     */
    public static void setMultiProcess(boolean flag) {
        // Only records the flag in MultiProcessFlag; init's SDK setup passes false regardless.
        MultiProcessFlag.setMultiProcess(flag);
    }

    /**
     * 自渲染广告
     *
     * @param activity
     * @param width
     * @param height
     * @param x
     * @param y
     * @param fullScreen
     * @param showClose
     * @param count
     * @param posId
     * @param listener
     */
    public ADNativeCustom adNativeCustom(Activity activity, int width, int height, int x, int y, boolean fullScreen,
                                         boolean showClose, int count, String posId, ADNativeCustomListener listener) {
        // Coordinate-mode native custom ad. The arguments go to the deprecated load in the order
        // width, height, x, y, and that method maps them back to fields internally.
        if (!checkAdEnabled(listener)) return null;

        return new ADNativeCustom().load(activity, width, height, x, y, fullScreen, showClose, count, posId, listener);
    }

    /**
     * 预取激励视频
     *
     * @param activity
     * @param listener
     */
    public ADRewardNative adPreVideo(Activity activity, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Without a position argument, the position key GroupIndex is used, as in every overload
        // here that has no posId.
        return new ADRewardNative().load(activity, "GroupIndex", listener);
    }

    /**
     * 预取激励视频
     *
     * @param activity
     * @param posId
     * @param listener
     */
    public ADRewardNative adPreVideo(Activity activity, String posId, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // The position string is passed through unchanged; an empty one is not replaced by
        // GroupIndex on this path.
        return new ADRewardNative().load(activity, posId, listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param height
     * @param showClose
     * @param listener
     * @return
     * @throws Exception
     */
    public ADBanner addBanner(Activity activity, int height, boolean showClose, ADListener listener) throws Exception {
        if (!checkAdEnabled(listener)) return null;

        // Banner wrappers pick a platform once and give the caller's listener straight to the
        // implementation, so unlike the other kinds there is no switch to another platform on
        // error.
        return new ADBanner().load(activity, height, showClose, "GroupIndex", listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param height
     * @param showClose
     * @param posId
     * @param listener
     * @return
     * @throws Exception
     */
    public ADBanner addBanner(Activity activity, int height, boolean showClose, String posId, ADListener listener) throws Exception {
        if (!checkAdEnabled(listener)) return null;

        // Same as the previous overload but with a caller-chosen position key, which also forms
        // part of nothing but the cache lookup, since the banner counter key is shared.
        return new ADBanner().load(activity, height, showClose, posId, listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param container
     * @param showClose
     * @param listener
     * @return
     */
    public ADBanner addBanner(Activity activity, ViewGroup container, boolean showClose, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Container form: the banner is placed inside the given ViewGroup instead of at a fixed
        // height.
        return new ADBanner().load(activity, container, showClose, "GroupIndex", listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param container
     * @param showClose
     * @param posId
     * @param listener
     * @return
     */
    public ADBanner addBanner(Activity activity, ViewGroup container, boolean showClose, String posId, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Container form with an explicit position key.
        return new ADBanner().load(activity, container, showClose, posId, listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param position
     * @param height
     * @param showClose
     * @param listener
     * @return
     */
    public ADBanner addBanner(Activity activity, BannerPosition position, int height, boolean showClose, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // BannerPosition form with the default position key.
        return new ADBanner().load(activity, position, height, showClose, "GroupIndex", listener);
    }

    /**
     * 创建banner广告
     *
     * @param activity
     * @param position
     * @param height
     * @param showClose
     * @param posId
     * @param listener
     * @return
     */
    public ADBanner addBanner(Activity activity, BannerPosition position, int height, boolean showClose, String posId, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // BannerPosition form with an explicit position key.
        return new ADBanner().load(activity, position, height, showClose, posId, listener);
    }

    /**
     * 创建插屏广告
     *
     * @param activity
     * @param fullScreen
     * @param listener
     * @return
     */
    public ADInterstitial addInterstitial(Activity activity, boolean fullScreen, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // The fullScreen flag also decides ADInterstitial's firstLoad, and so whether the first
        // loadAd reuses the implementation built here.
        return new ADInterstitial().load(activity, fullScreen, "GroupIndex", listener);
    }

    /**
     * 创建插屏广告
     *
     * @param activity
     * @param fullScreen
     * @param posId
     * @param listener
     * @return
     */
    public ADInterstitial addInterstitial(Activity activity, boolean fullScreen, String posId, ADListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Same as above with an explicit position key.
        return new ADInterstitial().load(activity, fullScreen, posId, listener);
    }

    /**
     * 自渲染广告
     *
     * @param activity
     * @param width
     * @param height
     * @param container
     * @param fullScreen
     * @param showClose
     * @param count
     * @param posId
     * @param listener
     */
    public ADNativeCustom addNativeCustom(Activity activity, int width, int height, ViewGroup container,
                                          boolean fullScreen, boolean showClose, int count, String posId, ADNativeCustomListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Container form of the native custom ad; its load keeps the container and later rebuilds
        // use the group constructors.
        return new ADNativeCustom().load(activity, width, height, container, fullScreen, showClose, count, posId, listener);
    }

    /**
     * 创建激励视频广告
     *
     * @param activity
     * @param listener
     * @return
     */
    public ADReward addRewardVideo(Activity activity, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // The forms without a preLoad argument pass true, which makes the first loadAd pick and
        // build a new implementation.
        return new ADReward().load(activity, true, "GroupIndex", listener);
    }

    /**
     * 创建激励视频广告
     *
     * @param activity
     * @param posId
     * @param listener
     * @return
     */
    public ADReward addRewardVideo(Activity activity, String posId, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Preloading form with an explicit position key.
        return new ADReward().load(activity, true, posId, listener);
    }

    /**
     * 创建激励视频广告
     *
     * @param activity
     * @param preLoad
     * @param listener
     * @return
     */
    public ADReward addRewardVideo(Activity activity, boolean preLoad, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // preLoad false means the first loadAd reuses the implementation built in load.
        return new ADReward().load(activity, preLoad, "GroupIndex", listener);
    }

    /**
     * 创建激励视频广告
     *
     * @param activity
     * @param preLoad
     * @param posId
     * @param listener
     * @return
     */
    public ADReward addRewardVideo(Activity activity, boolean preLoad, String posId, ADRewardListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Fully explicit reward form; preLoad also decides when fallback replacements are told to
        // load.
        return new ADReward().load(activity, preLoad, posId, listener);
    }

    /**
     * 创建开屏广告
     *
     * @param activity
     * @param container
     * @param skipView
     * @param timeout
     * @param listener
     * @return
     */
    public ADSplash addSplash(Activity activity, ViewGroup container, View skipView, int timeout, ADSplashListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // fullScreen defaults to true through the five-argument load. Splash wrappers keep the
        // position key GroupIndex, since neither load overload takes a position.
        return new ADSplash().load(activity, container, skipView, timeout, listener);
    }

    /**
     * 创建开屏广告
     *
     * @param activity
     * @param container
     * @param skipView
     * @param timeout
     * @param fullScreen
     * @param listener
     * @return
     */
    public ADSplash addSplash(Activity activity, ViewGroup container, View skipView, int timeout, boolean fullScreen, ADSplashListener listener) {
        if (!checkAdEnabled(listener)) return null;

        // Explicit fullScreen form of the splash ad.
        return new ADSplash().load(activity, container, skipView, timeout, fullScreen, listener);
    }

    public Object gRNM(String key) {
        // Looks up an object that wRNM put under the key, giving null when absent. The map is a
        // plain HashMap reached through the singleton with no locking, so callers on several
        // threads must synchronize themselves.
        return objectMap.get(key);
    }

    /**
     * Returns the app ID for a platform, position and position type: the cache's getItemName
     * result when non-empty, otherwise appId, reloaded from APPID when empty. It is synchronized
     * on the singleton. When ads are on but appId is still empty, it first repeats the blocking
     * server check, so an early lookup on a fresh install can wait on the network. An empty result
     * is logged but still returned.
     */
    public synchronized String getAppId(Context context, int platformType, String posId, int posType) {
        if (adEnabled && TextUtils.isEmpty(appId)) {
            fetchAdEnabledState(context);
        }

        // A null or empty cache is rebuilt from preferences on each call until a non-empty table
        // is stored.
        if (cache == null || cache.isEmpty()) {  //缓存
            cache = loadCacheConfig(context);
        }
        String id = "";
        if (cache != null) {
            id = cache.getItemName(platformType, posId, posType);
        }

        if (TsUtil.isEmpty(id)) {
            if (TextUtils.isEmpty(appId)) {
                SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
                appId = perf.getString("APPID", "");
            }
            if (TextUtils.isEmpty(appId)) {
                NSLog.e(TAG, "广告ID空", new Exception("APPID null"));
            }
            id = appId;
        }
        return id;
    }

    public String getPOSID(Context context, int platformType, String posId, int posType) {
        // Not synchronized, unlike getAppId, and it never contacts the server. It returns the
        // cache's item code, or an empty string when no table can be loaded.
        if (cache == null || cache.isEmpty()) {
            cache = loadCacheConfig(context);
        }
        if (cache != null && !cache.isEmpty()) {
            return cache.getItemCode(platformType, posId, posType);
        } else {
            return "";
        }
    }

    public AdSlot2 getSlot(Context context, int platformType, String posId, int posType) {
        // Same lazy cache load as getPOSID, returning the full AdSlot2 entry, or null when no
        // table is available.
        if (cache == null || cache.isEmpty()) {
            cache = loadCacheConfig(context);
        }
        if (cache != null && !cache.isEmpty()) {
            return cache.getItem(platformType, posId, posType);
        } else {
            return null;
        }
    }

    public void rRNM(String key) {
        // Removes the object stored under the key. The singleton lives as long as the process, so
        // anything put with wRNM stays reachable until it is removed here.
        try {
            objectMap.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void wRNM(String key, Object obj) {
        // A second put with the same key replaces the earlier object; HashMap also accepts null
        // keys and values.
        try {
            objectMap.put(key, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对象map
     */
    private Map objectMap = new HashMap<>();

    /**
     * Returns the cache's platform group for a position and type, or null when no table loads,
     * using the same lazy load as the other lookups.
     */
    private AdPositionList getPositionSlot(Context context, int position, String type) {
        if (cache == null || cache.isEmpty()) {
            cache = loadCacheConfig(context);
        }
        AdPositionList obj = null;
        if (cache != null && !cache.isEmpty()) {
            obj = cache.getPlatformGroup(position, type);
        }
        return obj;
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked Throwable escapes without any throws
        // clause. The RuntimeException return type only lets call sites write throw
        // sneakyThrow(...) so the compiler sees the branch end; the method itself returns nothing.
        throw (T) thrown;
    }

    /////////////////////////////////////////////////广告创建工厂类////////////////////////////////////////////////////
    /////////////////////////////////////////////////自定义渲染广告//////////////////////////////////////////////////
    public class ADNativeCustom {
        /**
         * Kept for counter lookups, platform switching and the TsUtil.isValidActivity check that
         * gates any fallback.
         */
        private Activity activity;

        /**
         * Width, height, x and y hold the caller's meaning once load has run; see the crosswise
         * assignments in the coordinate load.
         */
        private int width;

        private int height;

        private int x;

        private int y;

        private boolean fullScreen;

        private boolean showClose;

        /**
         * Number of ads requested from each implementation; loadAd overwrites it before
         * rebuilding.
         */
        private int count;

        private ADNativeCustomListener listener;

        /**
         * 平台（ 1：广点通、2：穿山甲、4：自有、-1：空）
         */
        private int platform;

        /**
         * 上一次平台
         */
        private int lastPlatform;

        /**
         * Replaced on every platform switch and on every reload after the first. destroy and
         * setVisible act on whichever implementation is current.
         */
        private ANativeCustom adImpl;

        private ViewGroup group;

        /**
         * Selects the constructor family that fallback and reload use: the group container when
         * true, x/y placement when false.
         */
        private boolean groupMode;

        /**
         * The first loadAd reuses the implementation built in load, and later calls pick a new
         * platform.
         */
        private boolean firstLoad = true;

        private float version = 1.0f;

        /**
         * 广告位
         */
        private String posId = "GroupIndex";

        /**
         * 次序
         */
        private int times = 1;

        /**
         * Passed to every implementation in place of the caller's listener, so an implementation's
         * error can trigger a switch. Close and success are forwarded unchanged.
         */
        private ADNativeCustomListener innerListener = new ADNativeCustomListener() {
            @Override
            public void onClose(int code, View view) {
                if (listener != null) {
                    listener.onClose(code, view);
                }
            }

            @Override
            public void onError(ADError error) {
                // Fallback chain: with a live activity and a real platform, this asks the cache
                // for the platform after the failing one and builds that implementation with this
                // same listener, so its own error comes back here. The caller sees the error
                // instead when the activity is gone, when the current code is -1, when the lookup
                // throws, when the next code is -1 or equals lastPlatform, or when it is not 1, 2
                // or 4.
                if (TsUtil.isValidActivity(activity)) {
                    if (-1 == platform) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    } else {
                        // The failing code is kept for the debug log and toast.
                        int temp = platform;
                        try {
                            platform = nextPlatform(platform);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            NSLog.e(TAG, "calculate nativecustom next:", ex);
                            if (listener != null) {
                                listener.onError(error);
                            }
                            return;
                        }
                        if (isDebug()) {
                            NSLog.d(TAG, "nativecustom exchange from " + temp + " to " + platform);
                            TsUtil.showToast(activity, buildSwitchMessage(temp, platform));
                        }
                        // lastPlatform is the first pick from load or loadAd, not the code that
                        // just failed. Example: load picks 2, it fails, and the cache returns 4; 4
                        // differs from 2, so NativeCustomAd is built. If 4 then fails and the
                        // cache returns 2, the comparison with lastPlatform ends the chain.
                        if (lastPlatform != platform && -1 != platform) {
                            try {
                                if (groupMode) {
                                    //group模式
                                    if (1 == platform) {
                                        // The stored GDTNATIVE_V value is read again on each
                                        // switch, so a setNativeVersion call made in between takes
                                        // effect here.
                                        version = getNativeVersion(activity);
                                        if (version == 2.0f) {
                                            adImpl = new NativeCustomAd3(activity, width, height, group, fullScreen,
                                                    showClose, count, posId, this);
                                        } else {
                                            adImpl = new NativeCustomAd2(activity, width, height, group, fullScreen,
                                                    showClose, count, posId, this);
                                        }
                                    } else if (2 == platform) {
                                        adImpl = new NativeCustomAd4(activity, width, height, group, fullScreen,
                                                showClose, count, posId, this);
                                    }  else if (4 == platform) {
                                        adImpl = new NativeCustomAd(activity, width, height, group, fullScreen,
                                                showClose, count, posId, this);
                                    } else {
                                        //不支持的
                                        if (listener != null) {
                                            listener.onError(error);
                                        }
                                    }
                                } else {
                                    if (1 == platform) {
                                        version = getNativeVersion(activity);
                                        if (version == 2.0f) {
                                            adImpl = new NativeCustomAd3(activity, width, height, x, y, fullScreen,
                                                    showClose, count, posId, this);
                                        } else {
                                            adImpl = new NativeCustomAd2(activity, width, height, x, y, fullScreen,
                                                    showClose, count, posId, this);
                                        }
                                    } else if (2 == platform) {
                                        adImpl = new NativeCustomAd4(activity, width, height, x, y, fullScreen,
                                                showClose, count, posId, this);
                                    } else if (4 == platform) {
                                        adImpl = new NativeCustomAd(activity, width, height, x, y, fullScreen,
                                                showClose, count, posId, this);
                                    } else {
                                        //不支持的
                                        if (listener != null) {
                                            listener.onError(error);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        /**
         * Private, so only the outer factories create wrappers, and they always go through load.
         */
        private ADNativeCustom() {
        }

        /**
         * 从缓存中获取次序 自定义渲染 - 下一广告平台
         *
         * @param platform
         * @return
         */
        private int nextPlatform(int platform) {
            // Checks only for null, not emptiness, before asking the cache, and returns -1 when no
            // table loads, which ends the fallback chain.
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            return (cache == null) ? -1
                    : cache.nativeCustomNextPlatform(posId, platform);
        }

        /**
         * Reads the counter ij_nativecustom_times, which all native custom positions share. It
         * passes the counter with posId to pickNativeCustomPlatform and then stores counter+1.
         * Example: stored 7 picks with 7 and stores 8. A missing key counts as 1, and a stored
         * Integer.MAX_VALUE is read as 1 so the increment cannot overflow. The counter advances
         * even when no table exists and -1 comes back.
         */
        private int getPlatformByTimes(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            int position = perf.getInt("ij_nativecustom_times", 1);
            if (position == Integer.MAX_VALUE) {
                position = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickNativeCustomPlatform(position, posId);
            }
            NSLog.d(TAG, "nativecustom.platform=" + platform);

            position++;
            perf.edit().putInt("ij_nativecustom_times", position).commit();
            return platform;
        }

        /*-------------------------------------------------------实现-------------------------------------------------------------*/
        /**
         *  自定义渲染广告 - NativeCustomAd - 坐标模式
         *
         * @param activity
         * @param x
         * @param y
         * @param width
         * @param height
         * @param fullScreen
         * @param showClose
         * @param count
         * @param posId
         * @param listener
         */
        @Deprecated
        private ADNativeCustom load(Activity activity, int x, int y, int width, int height,
                                    boolean fullScreen, boolean showClose, int count, String posId,
                                    ADNativeCustomListener listener) {
            this.activity = activity;
            // adNativeCustom passes width, height, x, y into the parameters named x, y, width,
            // height. These crosswise assignments store each value under its real meaning, and the
            // constructors below receive the values in the caller's order as well.
            this.width = x;
            this.height = y;
            this.x = width;
            this.y = height;
            this.fullScreen = fullScreen;
            this.showClose = showClose;
            this.count = count;
            this.listener = listener;
            // An empty position becomes GroupIndex for the counter pick and the fallback lookups.
            this.posId = TsUtil.isEmpty(posId) ? "GroupIndex" : posId;
            groupMode = false;

            // lastPlatform records this first pick, so the fallback can stop when the cache cycles
            // back to it.
            platform = getPlatformByTimes(activity);
            lastPlatform = platform;

            // Platform 1 chooses between two classes by GDTNATIVE_V. Any other unsupported code,
            // including -1 from a missing table, reports error -1 and leaves adImpl null, so the
            // first loadAd does nothing.
            if (1 == platform) {
                // 广点通2.0
                version = getNativeVersion(activity);
                if (version == 2.0f) {
                    adImpl = new NativeCustomAd3(activity, x, y, width, height, fullScreen, showClose, count,
                            posId, innerListener);
                } else {
                    adImpl = new NativeCustomAd2(activity, x, y, width, height, fullScreen, showClose, count,
                            posId, innerListener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new NativeCustomAd4(activity, x, y, width, height, fullScreen, showClose, count,
                        posId, innerListener);
            }
            else if (4 == platform) {
                // 自有平台
                adImpl = new NativeCustomAd(activity, x, y, width, height, fullScreen, showClose, count,
                        posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1,
                                    "不支持的平台[" + platform + "]"));
                }
            }


            return this;
        }

        /**
         * 自定义渲染广告 - NativeCustomAd - Group
         *
         * @param activity
         * @param x
         * @param y
         * @param group
         * @param fullScreen
         * @param showClose
         * @param count
         * @param posId
         * @param listener
         */
        private ADNativeCustom load(Activity activity, int x, int y, ViewGroup group, boolean fullScreen,
                                    boolean showClose, int count, String posId, ADNativeCustomListener listener) {
            this.activity = activity;
            // In the group form the parameters named x and y carry the caller's width and height;
            // the container replaces placement coordinates.
            this.width = x;
            this.height = y;
            this.group = group;
            this.fullScreen = fullScreen;
            this.showClose = showClose;
            this.count = count;
            this.listener = listener;
            this.posId = TsUtil.isEmpty(posId) ? "GroupIndex" : posId;
            groupMode = true;

            platform = getPlatformByTimes(activity);
            lastPlatform = platform;

            // Same platform mapping as the coordinate load, using the group constructors.
            if (1 == platform) {
                //广点通
                version = getNativeVersion(activity);
                if (version == 2.0f) {
                    adImpl = new NativeCustomAd3(activity, x, y, group, fullScreen, showClose, count, posId, innerListener);
                } else {
                    adImpl = new NativeCustomAd2(activity, x, y, group, fullScreen, showClose, count, posId, innerListener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new NativeCustomAd4(activity, x, y, group, fullScreen, showClose, count, posId, innerListener);
            } else if (4 == platform) {
                // 自有平台
                adImpl = new NativeCustomAd(activity, x, y, group, fullScreen, showClose, count, posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(
                                    -1,
                                    "不支持的平台[" + platform + "]"));
                }
            }

            return this;
        }

        private String buildSwitchMessage(int platform, int newPlatform) {
            // Builds the debug toast text from TsUtil.platformName of the old and the new code.
            return "无" + TsUtil.platformName(platform) + "原生自->" + TsUtil.platformName(newPlatform);
        }

        /**
         * 获取广点通原生广告版本
         *
         * @return
         */
        private float getNativeVersion(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            // Returns 1f when setNativeVersion has never been called.
            float enable = perf.getFloat("GDTNATIVE_V", 1f);
            NSLog.i(TAG, "custom native ver:" + enable);
            return enable;
        }

        public void destroy() {
            // Only the current implementation is destroyed; earlier ones replaced by a switch or
            // reload are not touched here.
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        /**
         * 加载广告
         */
        public void loadAd(int count) {
            // The first call loads the implementation built in load. Each later call advances the
            // counter, picks a platform and builds a fresh implementation with the new count in
            // the mode chosen by groupMode. Unsupported codes are thrown, then reported to the
            // caller as error -1 carrying the message.
            this.count = count;

            if (!firstLoad) {
                try {
                    platform = getPlatformByTimes(activity);
                    lastPlatform = platform;

                    if (groupMode) {
                        if (1 == platform) {
                            // 广点通2.0
                            version = getNativeVersion(activity);
                            if (version == 2.0f) {
                                adImpl = new NativeCustomAd3(activity, width, height, group, fullScreen,
                                        showClose, this.count, posId, innerListener);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, group, fullScreen,
                                        showClose, this.count, posId, innerListener);
                            }
                        } else if (2 == platform) {
                            // 穿山甲
                            adImpl = new NativeCustomAd4(activity, width, height, group, fullScreen,
                                    showClose, this.count, posId, innerListener);
                        }  else if (4 == platform) {
                            // 自有平台
                            adImpl = new NativeCustomAd(activity, width, height, group, fullScreen,
                                    showClose, this.count, posId, innerListener);
                        } else {
                            //不支持的
                            throw new Exception("不支持的平台[" + platform + "]");
                        }
                    } else {
                        if (1 == platform) {
                            // 广点通2.0
                            version = getNativeVersion(activity);
                            if (version == 2.0f) {
                                adImpl = new NativeCustomAd3(activity, width, height, x, y, fullScreen, showClose,
                                        this.count, posId, innerListener);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, x, y, fullScreen, showClose,
                                        this.count, posId, innerListener);
                            }
                        } else if (2 == platform) {
                            // 穿山甲
                            adImpl = new NativeCustomAd4(activity, width, height, x, y, fullScreen, showClose,
                                    this.count, posId, innerListener);
                        } else if (4 == platform) {
                            adImpl = new NativeCustomAd(activity, width, height, x, y, fullScreen, showClose,
                                    this.count, posId, innerListener);
                        } else {
                            //不支持的
                            throw new Exception("不支持的平台[" + platform + "]");
                        }
                    }
                } catch (Exception e) {
                    NSLog.e(TAG, "nativecustom.loadAd", e);
                    if (listener != null) {
                        listener.onError(new ADError(-1, e.getMessage()));
                    }
                }
            } else {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd(count);
                }
            }
        }

        /**
         * 设置是否可见
         */
        public void setVisible(boolean visible) {
            // Does nothing when no implementation was built.
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }
    }

    /////////////////////////////////////////////////自定义渲染广告列表//////////////////////////////////////////////////
    public class ADNativeCustomList {
        /**
         * Thin delegator: its methods do nothing until loadAdList has created a
         * NativeCustomListAd. There is no platform choice and no fallback.
         */
        private ANativeCustomList adImpl;

        private ADNativeCustomList() {
        }

        /**
         * 加载广告数据
         *
         * @param count
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 自定义渲染广告列表
         * @param context
         * @param listener
         */
        public ADNativeCustomList loadAdList(Context context, ADNativeCustomListListener listener) {
            // Each call replaces the implementation, and the list listener goes straight to it.
            adImpl = new NativeCustomListAd(context, listener);
            return this;
        }
    }

    /////////////////////////////////////////////////原生模板广告//////////////////////////////////////////////////
    public class ADNativeExpress {
        /**
         * Delegates to NativeExpressAd with no platform choice or fallback; every method is a
         * no-op until load has run.
         */
        private ANativeExpress adImpl;

        private ADNativeExpress() {
        }

        @Deprecated
        private ADNativeExpress load(Activity activity, int x, int y, int width, int height,
                                     boolean fullScreen, boolean showClose, int count, ADNativeExpressListener listener) {
            // Coordinate form; the values go to the implementation in the order received.
            adImpl = new NativeExpressAd(activity, x, y, width, height, fullScreen, showClose,
                    count, listener);

            return this;
        }

        /**
         * 创建广告对象
         *
         * @param activity
         * @param width
         * @param height
         * @param container
         * @param fullScreen
         * @param showClose
         * @param count
         * @param listener
         */
        private ADNativeExpress load(Activity activity, int width, int height, ViewGroup container,
                                     boolean fullScreen, boolean showClose, int count, ADNativeExpressListener listener) {
            // Container form; the implementation places its views in the given ViewGroup.
            adImpl = new NativeExpressAd(activity, width, height, container, fullScreen, showClose,
                    count, listener);

            return this;
        }

        /**
         * 销毁广告
         */
        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        /**
         * 加载广告数据
         *
         * @param count
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 设置广告尺寸
         */
        public void setAdSize(int width, int height) {
            // Lets the size change after creation without rebuilding the implementation.
            if (adImpl != null) {
                adImpl.setAdSize(width, height);
            }
        }

        /**
         * 设置是否可见
         */
        public void setVisible(boolean visible) {
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }
    }

    /////////////////////////////////////////////////原生模板广告列表//////////////////////////////////////////////////
    public class ADNativeExpressList {
        /**
         * Delegates to NativeExpressAdList; the listener goes straight to it.
         */
        private ANativeExpressList adImpl;

        private ADNativeExpressList() {
        }

        private ADNativeExpressList load(Context context, boolean fullScreen,
                                         ADNativeExpressListListener listener) {
            adImpl = new NativeExpressAdList(context, fullScreen, listener);

            return this;
        }

        /**
         * 销毁广告
         */
        public void destory() {
            // The method name is kept as spelled, matching the implementation's own method.
            if (adImpl != null) {
                adImpl.destory();
            }
        }

        /**
         * 加载广告数据
         *
         * @param count
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }
    }

    /////////////////////////////////////////////////原生模板广告(视频)//////////////////////////////////////////////////
    public class ADNativeMedia {
        /**
         * Delegates to NativeMediaManager with the caller's listener; its methods are no-ops until
         * load has run.
         */
        private ANativeMedia adImpl;

        private ADNativeMedia() {
        }

        @Deprecated
        private ADNativeMedia load(Activity activity, int width, int height,
                                   boolean fullScreen, boolean showClose, boolean autoPlay, int count,
                                   ADNativeMediaListener listener) {
            // Coordinate-free deprecated form that takes only width and height.
            adImpl = new NativeMediaManager(activity, width, height, fullScreen, showClose,
                    autoPlay, count, listener);

            return this;
        }

        /**
         * 创建广告对象
         *
         * @param activity
         * @param container
         * @param fullScreen
         * @param showClose
         * @param autoPlay
         * @param count
         * @param listener
         */
        private ADNativeMedia load(Activity activity, ViewGroup container, boolean fullScreen,
                                   boolean showClose, boolean autoPlay, int count,
                                   ADNativeMediaListener listener) {
            // Container form of the media ad.
            adImpl = new NativeMediaManager(activity, container, fullScreen, showClose, autoPlay,
                    count, listener);
            return this;
        }

        /**
         * 销毁广告
         */
        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        /**
         * 加载广告数据
         *
         * @param count
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 页面恢复时调用
         */
        public void onResume() {
            // Forwards the host's onResume so the implementation can react to the page returning.
            if (adImpl != null) {
                adImpl.onResume();
            }
        }

        /**
         * 页面停止时调用
         */
        public void onStop() {
            // Forwards the host's onStop in the same way.
            if (adImpl != null) {
                adImpl.onStop();
            }
        }

        /**
         * 设置是否可见
         */
        public void setVisible(boolean visible) {
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }

        /**
         * 开启或关闭视频声音
         *
         * @param on
         */
        public void setVolumeOn(boolean on) {
            // Switches the video sound on the current implementation.
            if (adImpl != null) {
                adImpl.setVolumeOn(on);
            }
        }
    }

    /////////////////////////////////////////////////视频模板广告列表//////////////////////////////////////////////////
    public class ADNativeMediaList {
        /**
         * Delegates to NativeMediaListLoader; nothing happens before loadAdList.
         */
        private ANativeMediaList adImpl;

        private ADNativeMediaList() {
        }

        /**
         * 加载广告数据
         *
         * @param count
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 视频模板广告
         *
         * @param activity
         * @param listener
         */
        public ADNativeMediaList loadAdList(Activity activity, ADNativeMediaListListener listener) {
            // Each call replaces the loader; the listener goes straight to it.
            adImpl = new NativeMediaListLoader(activity, listener);
            return this;
        }

    }

    /////////////////////////////////////////////////视频贴片广告//////////////////////////////////////////////////
    public class ADNativeMediaPaster {
        /**
         * Delegates to MediaPaster with the caller's listener, with no platform choice.
         */
        private ANativeMediaPaster adImpl;

        private ADNativeMediaPaster() {
        }

        @Deprecated
        private ADNativeMediaPaster load(Activity activity, int width, int height,
                                         boolean fullScreen, boolean showClose, int count, ADNativeMediaPasterListener listener) {
            // Deprecated size-based form.
            adImpl = new MediaPaster(activity, width, height, fullScreen, showClose, count,
                    listener);

            return this;
        }

        /**
         * 创建广告对象
         *
         * @param activity
         * @param container
         * @param fullScreen
         * @param showClose
         * @param count
         * @param listener
         */
        private ADNativeMediaPaster load(Activity activity, ViewGroup container,
                                         boolean fullScreen, boolean showClose, int count, ADNativeMediaPasterListener listener) {
            // Container form of the paster.
            adImpl = new MediaPaster(activity, container, fullScreen, showClose, count, listener);
            return this;
        }

        /**
         * 销毁广告
         */
        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        /**
         * 加载广告数据
         */
        public void loadAd() {
            // Takes no count, unlike the other delegators.
            if (adImpl != null) {
                adImpl.loadAd();
            }
        }

        /**
         * 配置变更时调用
         */
        public void onConfigurationChanged(Configuration newConfig) {
            // Forward the Activity's configuration changes here so the paster can adapt.
            if (adImpl != null) {
                adImpl.onConfigurationChanged(newConfig);
            }
        }

        /**
         * 页面恢复时调用
         */
        public void onResume() {
            if (adImpl != null) {
                adImpl.onResume();
            }
        }

        /**
         * 页面停止时调用
         */
        public void onStop() {
            if (adImpl != null) {
                adImpl.onStop();
            }
        }

        /**
         * 设置是否可见
         */
        public void setVisible(boolean visible) {
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }

        /**
         * 开启或关闭视频声音
         *
         * @param on
         */
        public void setVolumeOn(boolean on) {
            if (adImpl != null) {
                adImpl.setVolumeOn(on);
            }
        }
    }

    /////////////////////////////////////////////////激励视频广告//////////////////////////////////////////////////
    public class ADReward {
        /**
         * Rebuilt on each later loadAd and on each platform switch; showAd and getExpireTimestamp
         * read the current one.
         */
        private AReward adImpl;

        private Activity activity;

        private ADRewardListener listener;

        /**
         * 平台（ 1：广点通、2：穿山甲、-1：空）
         */
        private int platform;

        /**
         * 上一次平台
         */
        private int lastPlatform;

        /**
         * Set in load as the inverse of preLoad; see there.
         */
        private boolean firstLoad = true;

        /**
         * 广告位
         */
        private String posId = "GroupIndex";

        /**
         * 次序
         */
        private int times = 1;

        /**
         * Forwards close, reward and success unchanged; errors go through the fallback below.
         */
        private ADRewardListener innerListener = new ADRewardListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onError(ADError error) {
                // Same chain as in the native custom wrapper, for platforms 1 and 2 only. It ends
                // with the caller's error when the activity is gone, when the code is -1, when the
                // lookup throws, when the next code is -1 or the first pick, or when it is
                // anything other than 1 or 2.
                if (TsUtil.isValidActivity(activity)) {
                    if (-1 == platform) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    } else {
                        int temp = platform;
                        try {
                            platform = getRewardPlatform(platform);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            NSLog.e(TAG, "calculate reward next:", ex);
                            if (listener != null) {
                                listener.onError(error);
                            }
                            return;
                        }
                        if (isDebug()) {
                            NSLog.d(TAG, "reward exchange from " + temp + " to " + platform);
                        }
                        if (lastPlatform != platform && -1 != platform) {
                            try {
                                if (1 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildRewardSwitchMessage(temp, platform));
                                    }
                                    // With preload true, only the constructor receives the flag.
                                    // With preload false, loadAd() is called at once so the
                                    // replacement actually fetches an ad.
                                    adImpl = new RewardPlatform1(activity, preload, posId, this);
                                    if (!preload) {
                                        adImpl.loadAd();
                                    }
                                } else if (2 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildRewardSwitchMessage(temp, platform));
                                    }
                                    adImpl = new TTRewardAd(activity, preload, posId, this);
                                    if (!preload) {
                                        adImpl.loadAd();
                                    }
                                } else {
                                    //不支持的
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onReward() {
                if (listener != null) {
                    listener.onReward();
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        private ADReward() {
        }

        /**
         * 从缓存中获取次序 激励视频 - 下一广告平台
         *
         * @param platform
         * @return
         */
        private int getRewardPlatform(int platform) {
            // Null check only; a missing table yields -1, which ends the chain.
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            return (cache == null) ? -1
                    : cache.nextRewardPlatform(posId, platform);
        }

        /**
         * Uses a counter per position, for example ij_reward_times_home for posId "home", and
         * mirrors it in the times field. It hands the counter to pickRewardPlatform, then stores
         * counter+1, with the same MAX_VALUE reset and missing-key value 1 as the other counters.
         */
        private int getPlatformByTimes() {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            times = perf.getInt("ij_reward_times_" + posId, 1);
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickRewardPlatform(times, posId);
            }
            NSLog.d(TAG, "reward.platform=" + platform);

            times++;

            perf.edit().putInt("ij_reward_times_" + posId, times).commit();
            return platform;
        }

        /**
         *  激励视频广告
         *
         * @param activity
         * @param listener
         */
        private ADReward load(Activity activity, boolean preLoad, String posId, ADRewardListener listener) {
            // posId is stored as given; an empty string is not replaced by GroupIndex here.
            this.activity = activity;
            this.listener = listener;
            this.preload = preLoad;
            this.posId = posId;
            // Without preloading, the first loadAd uses the implementation built here. With
            // preloading, the first loadAd already advances the counter and builds a new one.
            this.firstLoad = !preLoad;

            platform = getPlatformByTimes();
            lastPlatform = platform;

            // The reward wrapper maps only codes 1 and 2; any other code, including 4, reports
            // error -1 and leaves adImpl null.
            if (1 == platform) {
                //广点通
                adImpl = new RewardPlatform1(activity, preLoad, posId, innerListener);
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TTRewardAd(activity, preLoad, posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return this;
        }

        private String buildRewardSwitchMessage(int platform, int newPlatform) {
            return "无" + TsUtil.platformName(platform) + "激励->" + TsUtil.platformName(newPlatform);
        }

        public Date getExpireTimestamp() {
            // null until an implementation exists.
            return adImpl != null ? adImpl.getExpireTimestamp() : null;
        }

        /**********************************************实现**************************************************************/
        public void loadAd() {
            // Reuses the preload value from load or from the last loadAd(boolean) call.
            loadAd(preload);
        }

        /**
         * Later calls pick and build a new implementation. Its loadAd(preload) is called only when
         * preload is false, and failures come back as error -1.
         */
        public void loadAd(boolean preload) {
            this.preload = preload;

            if (!firstLoad) {
                try {
                    platform = getPlatformByTimes();
                    lastPlatform = platform;

                    if (1 == platform) {
                        //广点通
                        adImpl = new RewardPlatform1(activity, preload, posId, innerListener);
                    } else if (2 == platform) {
                        // 穿山甲
                        adImpl = new TTRewardAd(activity, preload, posId, innerListener);
                    } else {
                        //不支持的
                        throw new Exception("不支持的平台[" + platform + "]");
                    }

                    if (adImpl != null && !preload) {
                        adImpl.loadAd(preload);
                    }
                } catch (Exception e) {
                    NSLog.e(TAG, "reward.loadAd", e);
                    if (listener != null) {
                        listener.onError(new ADError(-1, e.getMessage()));
                    }
                }
            } else {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd(preload);
                }
            }
        }

        public boolean showAd() {
            // Returns false when no implementation was built.
            return adImpl != null ? adImpl.showAd() : false;
        }

        /**
         * Declared after the methods but initialized when the wrapper is created, before any
         * method runs. It stays true until load or loadAd(boolean) sets it, and the fallback
         * listener reads it.
         */
        private boolean preload = true;
    }

    /////////////////////////////////////////////////预取视频广告//////////////////////////////////////////////////
    public class ADRewardNative {
        /**
         * Replaced on each later loadAd and each platform switch.
         */
        private ARewardNative adImpl;

        private Activity activity;

        /**
         * 平台（ 1：广点通、2：穿山甲、-1：空）
         */
        private int platform;

        /**
         * 上一次平台
         */
        private int lastPlatform;

        private ADRewardListener listener;

        /**
         * 广告位
         */
        private String posId = "GroupIndex";

        /**
         * 次序
         */
        private int times = 1;

        /**
         * load sets this back to true, so the first loadAd always uses the implementation built
         * there.
         */
        private boolean firstLoad = true;

        /**
         * Same forwarding as the reward wrapper; errors go through the fallback below.
         */
        private ADRewardListener innerListener = new ADRewardListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onError(ADError error) {
                // Chain over platforms 1 and 2, with the same stop conditions as the reward
                // wrapper. A replacement is always told to loadAd() immediately.
                if (TsUtil.isValidActivity(activity)) {
                    if (-1 == platform) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    } else {
                        int temp = platform;
                        try {
                            platform = nextPlatform(platform);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            NSLog.e(TAG, "calculate rewardnative next:", ex);
                            if (listener != null) {
                                listener.onError(error);
                            }
                            return;
                        }
                        if (isDebug()) {
                            NSLog.d(TAG, "rewardnative exchange from " + temp + " to " + platform);
                        }
                        if (lastPlatform != platform && -1 != platform) {
                            try {
                                if (1 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildRewardNativeSwitchMessage(temp, platform));
                                    }
                                    adImpl = new RewardNativeAd(activity, posId, this);
                                    adImpl.loadAd();
                                } else if (2 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildRewardNativeSwitchMessage(temp, platform));
                                    }
                                    adImpl = new TtRewardNativeAd(activity, posId, this);
                                    adImpl.loadAd();
                                } else {
                                    //不支持的
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onReward() {
                if (listener != null) {
                    listener.onReward();
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        private ADRewardNative() {
        }

        /**
         * Counter per position under ij_rewardnative_times_ plus posId, with the same
         * pick-then-increment rule and MAX_VALUE reset as the other counters.
         */
        private int getPlatformByTimes() {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            times = perf.getInt("ij_rewardnative_times_" + posId, 1);
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickRewardNativePlatform(times, posId);
            }
            NSLog.d(TAG, "rewardnative.platform=" + platform);

            times++;
            perf.edit().putInt("ij_rewardnative_times_" + posId, times).commit();
            return platform;
        }

        /**
         * Null check only; a missing table gives -1 and stops the chain.
         */
        private int nextPlatform(int platform) {
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            return (cache == null) ? -1
                    : cache.nextRewardNativePlatform(posId, platform);
        }

        /**
         * Position key stored as given. Only codes 1 and 2 get an implementation; others report
         * error -1.
         */
        private ADRewardNative load(Activity activity, String posId, ADRewardListener listener) {
            this.activity = activity;
            this.listener = listener;
            this.posId = posId;
            firstLoad = true;

            platform = getPlatformByTimes();
            lastPlatform = platform;

            if (1 == platform) {
                //广点通
                adImpl = new RewardNativeAd(activity, posId, innerListener);
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TtRewardNativeAd(activity, posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return this;
        }

        private String buildRewardNativeSwitchMessage(int platform, int newPlatform) {
            // Debug toast text for a switch between preloaded video platforms.
            return "无" + TsUtil.platformName(platform) + "视频->" + TsUtil.platformName(newPlatform);
        }

        public Date getExpireTimestamp() {
            return adImpl != null ? adImpl.getExpireTimestamp() : null;
        }

        /**
         * The first call loads the implementation from load. Later calls pick a new platform,
         * build it and load it, reporting unsupported codes as error -1.
         */
        public void loadAd() {
            if (!firstLoad) {
                try {
                    platform = getPlatformByTimes();
                    lastPlatform = platform;

                    if (1 == platform) {
                        //广点通
                        adImpl = new RewardNativeAd(activity, posId, innerListener);
                    } else if (2 == platform) {
                        // 穿山甲
                        adImpl = new TtRewardNativeAd(activity, posId, innerListener);
                    } else {
                        //不支持的
                        throw new Exception("不支持的平台[" + platform + "]");
                    }

                    if (adImpl != null) {
                        adImpl.loadAd();
                    }
                } catch (Exception e) {
                    NSLog.e(TAG, "rewardNative.loadAd", e);
                    if (listener != null) {
                        listener.onError(new ADError(-1, e.getMessage()));
                    }
                }
            } else {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd();
                }
            }
        }

        public boolean showAd() {
            // false when no implementation exists.
            return adImpl != null ? adImpl.showAd() : false;
        }
    }

    /////////////////////////////////////////////////开屏广告//////////////////////////////////////////////////
    public class ADSplash {
        /**
         * 实现类
         */
        private ASplash splash;

        /**
         * 平台（ 1：广点通、2：穿山甲、4：自有、-1：空）
         */
        private int platform;

        /**
         * 上一次平台
         */
        private int lastPlatform;

        /**
         * 广告位
         */
        private String posId = "GroupIndex";

        /**
         * 广点通原生版本
         */
        private float nativeVersion = 1.0f;

        /**
         * The caller's listener; the loaders receive innerListener instead.
         */
        private ADSplashListener listener;

        private Activity activity;

        /**
         * Container, skip view, timeout and screen mode are kept so the fallback can rebuild a
         * loader with identical settings.
         */
        private ViewGroup container;

        private View skipView;

        private int timeout;

        private boolean fullScreen;

        private ADSplash() {
        }

        /**
         * 从缓存中获取次序 开屏中 - 下一广告平台
         *
         * @param platform
         * @return
         */
        private int getNextSplashPlatform(int platform) {
            // posId keeps GroupIndex here, because neither load overload assigns it. Null check
            // only; with no table the result is -1 and the chain ends.
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            return (cache == null) ? -1
                    : cache.nextSplashPlatform(posId, platform);
        }
        /**
         * 内部开屏监听
         */
        private ADSplashListener innerListener = new ADSplashListener() {
            // Click, dismiss, success and tick events pass straight through; only errors can
            // switch platforms.
            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onDismissed() {
                if (listener != null) {
                    listener.onDismissed();
                }
            }

            @Override
            public void onError(ADError error) {
                // Chain over codes 1, 2 and 4, with the same stop conditions as the other
                // wrappers: inactive activity, -1, a lookup exception, a repeat of the first pick,
                // or an unmapped code all send the error to the caller.
                if (TsUtil.isValidActivity(activity)) {
                    if (-1 == platform) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    } else {
                        int temp = platform;
                        try {
                            platform = getNextSplashPlatform(platform);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            NSLog.e(TAG, "calculate splash next:", ex);
                            if (listener != null) {
                                listener.onError(error);
                            }
                            return;
                        }
                        if (isDebug()) {
                            NSLog.d(TAG, "splash exchange from " + temp + " to " + platform);
                        }
                        if (lastPlatform != platform && -1 != platform) {
                            try {
                                if (1 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildSplashSwitchMessage(temp, platform));
                                    }
                                    // 广点通
                                    nativeVersion = getNativeVersion(activity);
                                    if (nativeVersion == 2.0f) {
                                        splash = new GdtUnifiedSplashLoader(activity, container, skipView, timeout, fullScreen, posId, this);
                                    } else {
                                        splash = new GdtSplashLoader(activity, container, skipView, timeout, fullScreen, posId, this);
                                    }
                                } else if (2 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildSplashSwitchMessage(temp, platform));
                                    }
                                    // 穿山甲
                                    splash = new TtSplashLoader(activity, container,
                                            skipView, timeout, fullScreen, posId, this);
                                }
                                else if (4 == platform) {
                                    // Gets innerListener, which is the same object as this inside
                                    // the anonymous class, so this loader's errors also re-enter
                                    // the chain. No debug toast is shown for this switch.
                                    splash = new FadSplashLoader(activity, container, skipView, timeout, fullScreen, posId, innerListener);
                                } else {
                                    //不支持的
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }
        };

        /**
         * Uses the single counter ij_splash_times for every splash. It passes the counter to
         * pickSplashPlatform with posId, then stores counter+1, with a MAX_VALUE reset to 1.
         */
        private int getPlatformByTimes(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            int position = perf.getInt("ij_splash_times", 1);
            if (position == Integer.MAX_VALUE) {
                position = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickSplashPlatform(position, posId);
            }
            NSLog.d(TAG, "splash.platform=" + platform);

            position++;
            perf.edit().putInt("ij_splash_times", position).commit();
            return platform;
        }

        private ADSplash load(Activity activity, ViewGroup container, View skipContainer, int fetchDelay,
                              ADSplashListener listener) {
            // The short form fixes fullScreen to true.
            return load(activity, container, skipContainer, fetchDelay, true, listener);
        }

        private ADSplash load(Activity activity, ViewGroup container, View skipContainer, int fetchDelay,
                              boolean fullScreen, ADSplashListener listener) {
            this.listener = listener;
            this.activity = activity;
            this.container = container;
            this.skipView = skipContainer;
            this.timeout = fetchDelay;
            this.fullScreen = fullScreen;

            // The first pick is kept as lastPlatform for the fallback's stop check.
            platform = getPlatformByTimes(activity);
            lastPlatform = platform;

            // Platform 1 selects the unified loader when GDTNATIVE_V is exactly 2.0f. Codes 2 and
            // 4 have one loader each, and others report error -1.
            if (1 == platform) {
                // 广点通
                nativeVersion = getNativeVersion(activity);
                if (nativeVersion == 2.0f) {
                    splash = new GdtUnifiedSplashLoader(activity, container, skipContainer, fetchDelay, fullScreen, posId, innerListener);
                } else {
                    splash = new GdtSplashLoader(activity, container, skipContainer, fetchDelay, fullScreen, posId, innerListener);
                }
            } else if (2 == platform) {
                // 穿山甲
                splash = new TtSplashLoader(activity, container, skipContainer, fetchDelay, fullScreen, posId, innerListener);
            }
            else if (4 == platform) {
                splash = new FadSplashLoader(activity, container, skipContainer, fetchDelay, fullScreen, posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return this;
        }

        private String buildSplashSwitchMessage(int platform, int newPlatform) {
            return "无" + TsUtil.platformName(platform) + "开屏->" + TsUtil.platformName(newPlatform);
        }

        /**
         * 1f when unset; logged each time it is read.
         */
        private float getNativeVersion(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            float enable = perf.getFloat("GDTNATIVE_V", 1f);
            NSLog.i(TAG, "splash native ver:" + enable);
            return enable;
        }

    }

    /////////////////////////////////////////////////插屏广告//////////////////////////////////////////////////
    public class ADInterstitial {
        /**
         * Closed and replaced on every later loadAd, and replaced by the fallback on errors.
         */
        private AInterstitial adImpl;

        private Activity activity;

        private boolean fullScreen;

        private ADListener listener;

        /**
         * 上一次平台
         */
        private int lastPlatform;

        /**
         * 平台（ 1：广点通、2：穿山甲、4：自有、-1：空）
         */
        private int platform;

        private boolean firstLoad = true;

        /**
         * 广告位
         */
        private String posId = "GroupIndex";

        /**
         * 次序
         */
        private int times = 1;

        /**
         * 广点通原生版本
         */
        private float nativeVersion = 1.0f;

        /**
         * Forwards close and success; errors go through the fallback.
         */
        private ADListener innerListener = new ADListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onError(ADError error) {
                // Chain over codes 1, 2 and 4, ending with the caller's error on an inactive
                // activity, -1, a lookup exception, a return to the first pick, or an unmapped
                // code.
                if (TsUtil.isValidActivity(activity)) {
                    if (-1 == platform) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    } else {
                        int temp = platform;
                        try {
                            platform = nextPlatform(platform);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            NSLog.e(TAG, "calculate interstital next:", ex);
                            if (listener != null) {
                                listener.onError(error);
                            }
                            return;
                        }
                        if (isDebug()) {
                            NSLog.d(TAG, "interstital exchange from " + temp + " to " + platform);
                        }
                        if (lastPlatform != platform && -1 != platform) {
                            try {
                                if (1 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildInterstitialSwitchMessage(temp, platform));
                                    }
                                    // 广点通
                                    nativeVersion = getNativeVersion(activity);
                                    if (nativeVersion == 2.0f) {
                                        adImpl = new InterstitialAd2(activity, fullScreen, posId, this);
                                    } else {
                                        adImpl = new InterstitialAd(activity, fullScreen, posId, this);
                                    }
                                } else if (2 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildInterstitialSwitchMessage(temp, platform));
                                    }
                                    // 穿山甲
                                    adImpl = new TtInterstitialAd(activity, fullScreen, posId, this);
                                } else if (4 == platform) {
                                    if (isDebug()) {
                                        TsUtil.showToast(activity, buildInterstitialSwitchMessage(temp, platform));
                                    }
                                    // 自有平台
                                    adImpl = new FADInterstitialAd(activity, fullScreen, posId, this);
                                } else {
                                    //不支持的
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        private ADInterstitial() {
        }

        private float getNativeVersion(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            float enable = perf.getFloat("GDTNATIVE_V", 1f);
            NSLog.i(TAG, "interstitial native ver:" + enable);
            return enable;
        }

        /**
         * Counter per position under ij_interstitial_times_ plus posId, kept in times as well, and
         * advanced on each pick with a MAX_VALUE reset.
         */
        private int getPlatformByTimes() {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            times = perf.getInt("ij_interstitial_times_" + posId, 1);
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickInterstitialPlatform(times, posId);
            }
            NSLog.d(TAG, "interstitial.platform=" + platform);

            times++;
            perf.edit().putInt("ij_interstitial_times_" + posId, times).commit();
            return platform;
        }

        /**
         * 从缓存中获取次序 插屏 - 下一广告平台
         *
         * @param platform
         * @return
         */
        private int nextPlatform(int platform) {
            // Null check only; -1 when no table loads.
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            return (cache == null) ? -1
                    : cache.nextInterstitialPlatform(posId, platform);
        }

        private ADInterstitial load(Activity activity, boolean fullScreen, String posId, ADListener listener) {
            this.activity = activity;
            this.fullScreen = fullScreen;
            this.listener = listener;
            this.posId = posId;
            // With fullScreen false, the first loadAd loads the implementation built here. With
            // fullScreen true, the first loadAd goes straight to the rebuild branch.
            this.firstLoad = !fullScreen;

            platform = getPlatformByTimes();
            lastPlatform = platform;

            // Same platform mapping as the fallback: 1 by GDTNATIVE_V, 2 and 4 directly, anything
            // else reports error -1.
            if (1 == platform) {
                // 广点通
                nativeVersion = getNativeVersion(activity);
                if (nativeVersion == 2.0f) {
                    adImpl = new InterstitialAd2(activity, fullScreen, posId, innerListener);
                } else {
                    adImpl = new InterstitialAd(activity, fullScreen, posId, innerListener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TtInterstitialAd(activity, fullScreen, posId, innerListener);
            } else if (4 == platform) {
                // 自有平台
                adImpl = new FADInterstitialAd(activity, fullScreen, posId, innerListener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return this;
        }

        private String buildInterstitialSwitchMessage(int platform, int newPlatform) {
            // Debug toast text for an interstitial platform switch.
            return "无" + TsUtil.platformName(platform) + "插屏->" + TsUtil.platformName(newPlatform);
        }

        public void closeAd() {
            // Does nothing when no implementation exists.
            if (adImpl != null) {
                adImpl.closeAd();
            }
        }

        public void loadAd() {
            // Later calls close the current implementation first, then advance the counter and
            // build a new one.
            if (!firstLoad) {
                try {
                    if (adImpl != null) {
                        adImpl.closeAd();
                    }
                    platform = getPlatformByTimes();
                    lastPlatform = platform;

                    if (1 == platform) {
                        // 广点通
                        nativeVersion = getNativeVersion(activity);
                        if (nativeVersion == 2.0f) {
                            adImpl = new InterstitialAd2(activity, fullScreen, posId, innerListener);
                        } else {
                            adImpl = new InterstitialAd(activity, fullScreen, posId, innerListener);
                        }
                    } else if (2 == platform) {
                        // 穿山甲
                        adImpl = new TtInterstitialAd(activity, fullScreen, posId, innerListener);
                    } else {
                        // Codes other than 1, 2 and 4 throw and come back to the caller as error
                        // -1.
                        if (4 != platform) {
                            //不支持的
                            throw new Exception("不支持的平台[" + platform + "]");
                        }
                        // 自有平台
                        adImpl = new FADInterstitialAd(activity, fullScreen, posId, innerListener);
                    }
                } catch (Exception e) {
                    NSLog.e(TAG, "interstitial.loadAd", e);
                    if (listener != null) {
                        listener.onError(new ADError(-1, e.getMessage()));
                    }
                }
            } else {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd();
                }
            }
        }

        public void show() {
            // Ignored when no implementation was built.
            if (adImpl != null) {
                adImpl.show();
            }
        }

        public void showAsPopupWindow() {
            // Alternative display through the implementation's popup form; ignored without an
            // implementation.
            if (adImpl != null) {
                adImpl.showAsPopupWindow();
            }
        }
    }

    /////////////////////////////////////////////////banner广告//////////////////////////////////////////////////
    public class ADBanner {
        /**
         * 广告接口
         */
        private ABanner adImpl;

        /**
         * 广告位ID
         */
        private String posId = "GroupIndex";

        /**
         * 广点通Native Banner广告使用
         */
        private float nativeVersion = 1.0f;

        /**
         * Private; created only through the outer addBanner factories.
         */
        private ADBanner() {
        }

        /**
         * 按展示次序获取banner平台
         *
         * @param activity
         * @return
         */
        private int getBannerPlatform(Activity activity) {
            // Uses the single counter ij_banner_times for every banner position. It passes the
            // counter to pickBannerPlatform with posId, then stores counter+1, resetting a stored
            // Integer.MAX_VALUE to 1.
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            int position = perf.getInt("ij_banner_times", 1);
            if (position == Integer.MAX_VALUE) {
                position = 1;
            }

            int platform = -1;
            if (cache == null || cache.isEmpty()) {
                cache = loadCacheConfig(activity);
            }
            if (cache != null && !cache.isEmpty()) {
                platform = cache.pickBannerPlatform(position, posId);
            }
            NSLog.d(TAG, "banner.platform=" + platform);
            position++;
            perf.edit().putInt("ij_banner_times", position).commit();
            return platform;
        }

        /**
         * 获取广告对象，并设置参数
         *
         * @param height
         * @param showClose
         * @return
         */
        private ADBanner load(Activity activity, int height, boolean showClose, String posId, ADListener listener) throws Exception {
            // The position key must be set before getBannerPlatform runs, because the pick reads
            // it.
            this.posId = posId;

            int platform = getBannerPlatform(activity);
            // Only codes 1 and 2 are mapped. -1 from a missing table, or any other code, reports
            // error -1 and leaves adImpl null, so every setter below becomes a no-op.
            if (1 == platform) {
                // 广点通
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2.0f) {
                    adImpl = new NativeBannerAd(activity, height, showClose, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, height, showClose, posId, listener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TtBanner(activity, height, showClose, posId, listener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            // Returns the wrapper even on the error path, so callers must not rely on null to
            // detect failure.
            return ADBanner.this;
        }

        /**
         * 获取广告对象，并设置参数
         *
         * @param container
         * @param showClose
         * @param listener
         */
        private ADBanner load(Activity activity, ViewGroup container, boolean showClose, String posId, ADListener listener) {
            this.posId = posId;

            // Container form; same platform mapping and error path as the height form.
            int platform = getBannerPlatform(activity);
            if (1 == platform) {
                // 广点通
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2.0f) {
                    adImpl = new NativeBannerAd(activity, container, showClose, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, container, showClose, posId, listener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TtBanner(activity, container, showClose, posId, listener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return ADBanner.this;
        }

        /**
         * 获取广告对象，并设置参数
         *
         * @param position
         * @param height
         * @param showClose
         * @param listener
         * @return
         */
        private ADBanner load(Activity activity, BannerPosition position, int height, boolean showClose, String posId, ADListener listener) {
            this.posId = posId;

            // BannerPosition form; same mapping and error path.
            int platform = getBannerPlatform(activity);
            if (1 == platform) {
                // 广点通
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2.0f) {
                    adImpl = new NativeBannerAd(activity, position, height, showClose, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, position, height, showClose, posId, listener);
                }
            } else if (2 == platform) {
                // 穿山甲
                adImpl = new TtBanner(activity, position, height, showClose, posId, listener);
            } else {
                //不支持的
                if (listener != null) {
                    listener.onError(
                            new ADError(-1, "不支持的平台[" + platform + "]"));
                }
            }

            return ADBanner.this;
        }

        /**
         * 获取广点通原生广告版本
         *
         * @return
         */
        private float getBannerNativeVersion(Activity activity) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(activity);
            // 1f when setNativeVersion was never called.
            float enable = perf.getFloat("GDTNATIVE_V", 1f);
            NSLog.i(TAG, "banner native ver:" + enable);
            return enable;
        }

        /**
         * 加载广告数据
         */
        public void loadAd() {
            if (adImpl != null) {
                // Starts loading on the current implementation; nothing happens without one.
                adImpl.loadAd();
            }
        }

        /**
         * 移除展示的广告条
         */
        public void removeBanner() {
            if (adImpl != null) {
                // Removes the shown bar from its parent through the implementation.
                adImpl.removeBanner();
            }
        }

        /**
         * bar背景颜色
         *
         * @param color
         */
        public void setBackgroupColor(String color) {
            if (adImpl != null) {
                // The method name is kept as spelled, matching the ABanner method it calls.
                adImpl.setBackgroupColor(color);
            }
        }

        /**
         * 自动刷新
         *
         * @param seconds
         */
        public void setRefresh(int seconds) {
            if (adImpl != null) {
                // The interval in seconds goes to the implementation unchanged.
                adImpl.setRefresh(seconds);
            }
        }

        /**
         * 已废弃，不做处理
         *
         * @param showClose
         */
        @Deprecated
        public void setShowClose(boolean showClose) {

        }

        /**
         * 副标题文字颜色
         *
         * @param color
         */
        public void setSubtitleColor(String color) {
            if (adImpl != null) {
                // The colour string is passed through as given.
                adImpl.setSubtitleColor(color);
            }
        }

        /**
         * 副标题字号
         *
         * @param size
         */
        public void setSubtitleFontSize(float size) {
            if (adImpl != null) {
                // The size is passed through unchanged.
                adImpl.setSubtitleFontSize(size);
            }
        }

        /**
         * 标题文字颜色
         *
         * @param color
         */
        public void setTitleColor(String color) {
            if (adImpl != null) {
                // The colour string is passed through as given.
                adImpl.setTitleColor(color);
            }
        }

        /**
         * 标题字号
         *
         * @param size
         */
        public void setTitleFontSize(float size) {
            if (adImpl != null) {
                // The size is passed through unchanged.
                adImpl.setTitleFontSize(size);
            }
        }

        /**
         * 设置是否可见
         */
        public void setVisible(boolean visible) {
            if (adImpl != null) {
                // Does nothing when the banner failed to pick a platform.
                adImpl.setVisible(visible);
            }
        }

    }

    /////////////////////////////////////////////////服务连接类///////////////////////////////////////////////////
    private static class MService {
        /**
         * Static nested class, so it reaches the outer static fields cache, appId and MediumCode
         * directly.
         */
        private final String tag = "MService";

        /**
         * Read from ApiService.getWord() when each MService is built. Every call site creates a
         * fresh MService, so each request uses the current value.
         */
        private final String baseUrl;

        private MService() {
            baseUrl = ApiService.getInstance().getWord();
        }

        /**
         * Stores the server's position array under gdt_tt_ through putEncryptedString, then swaps
         * the static cache for a selector built from the same array. A body that isn't a JSON
         * array is logged, and an empty array is ignored; both leave the stored table and cache as
         * they were. commit runs even when nothing was put.
         */
        private void cachePositions(String body, Context context) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = perf.edit();
            try {
                NSLog.i(tag, "load pos id:" + body);

                // 缓存
                JSONArray json = new JSONArray(body);
                if (json != null && json.length() > 0) {
                    // Stored before cache is replaced. appId must already hold the value
                    // fetchAdEnabledState just read, because the storage key is built from it.
                    putEncryptedString(edit, "gdt_tt_", body);
                    cache = new AdPlatformSelector(json);
                }
            } catch (Exception e) {
                NSLog.e(tag, "loadPositionID,解析body[" + body + "]失败", e);
            }
            edit.commit();
        }

        /**
         * 判断总开关
         *
         * @return
         */
        public Response checkADEnabled(String mediaCode) {
            // Runs the GET on a new thread and waits on task.get() without a timeout, so the
            // caller blocks until the request finishes. Any failure, including interruption or an
            // IOException from execute wrapped by the task, is logged, and null is returned.
            Response response = null;
            try {
                FutureTask<Response> task = new FutureTask<Response>(new Callable<Response>() {
                    @Override
                    public Response call() throws IOException {
                        // Sends the media code and the device serial as query parameters.
                        return Request.newRequest(new Request.Builder()//
                                .url(baseUrl + "V2_Medium")//
                                .method(HttpMethod.GET)//
                                .headers("Content-Type", "text/plain; charset=UTF-8")//
                                .params("MediumCode",mediaCode)
                                .params("serial_no", DeUtil.getSerialNo())//
                        ).execute();
                    }
                });
                new Thread(task).start();

                response = task.get();
            } catch (Exception e) {
                e.printStackTrace();
                NSLog.e(tag, "checkADEnabled error:", e);
            }
            return response;
        }

        /**
         * Passes the value through EsUtil.e, keyed by appId plus MediumCode.hashCode(), the same
         * key string that loadCacheConfig gives EsUtil.d. Exceptions are swallowed, and then
         * nothing is put for the key.
         */
        private void putEncryptedString(SharedPreferences.Editor perfWriter, String key,
                                        String value) {
            try {
                value = EsUtil.e(value, appId + MediumCode.hashCode());
                perfWriter.putString(key, value);
            } catch (Exception ex) {
            }
        }

        /**
         * 获取广告位置
         *
         * @param mediaCode
         * @return
         */
        public Response loadPositionID(String mediaCode) {
            // Same blocking pattern as checkADEnabled, against the same endpoint, adding
            // PositionType -1 and an Accept header. fetchAdEnabledState passes a non-null 200 body
            // on to cachePositions.
            Response response = null;
            try {
                // 获取广告ID
                FutureTask<Response> task = new FutureTask<Response>(new Callable<Response>() {
                    @Override
                    public Response call() throws IOException {
                        return Request.newRequest(new Request.Builder()//
                                .url(baseUrl + "V2_Medium")//
                                .method(HttpMethod.GET)//
                                .headers("Content-Type", "text/plain; charset=UTF-8")//
                                .headers("Accept", "application/json")//
                                .params("PositionType", "-1")//
                                .params("MediumCode", mediaCode)//
                                .params("serial_no", DeUtil.getSerialNo())//
                        ).execute();
                    }
                });
                new Thread(task).start();

                response = task.get();
            } catch (Exception e) {
                e.printStackTrace();
                NSLog.e(tag, "loadPositionID error:", e);
            }
            return response;
        }
    }
}
