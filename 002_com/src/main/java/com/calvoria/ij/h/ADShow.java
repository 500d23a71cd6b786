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
import com.calvoria.ij.interstitial.BannerAd;
import com.calvoria.ij.interstitial.FadSplashLoader;
import com.calvoria.ij.interstitial.FADInterstitialAd;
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

public class ADShow {
    public static final String VERSION = "1.1.8";
    // debugger log tag
    public static final String TAG = "ad";
    // debug模式，默认不打开
    private static boolean debug = false;
    // 特殊处理标识：-1/1/0 默认/isTotal=1/isTotal=0
    private static int adIsTotal = -1;
    // 是否开启广告服务
    private static boolean adEnabled = true;
    // 单例
    private static ADShow instance = new ADShow();
    // AD 配置
    private static AdPlatformSelector cache = null;
    // 媒体ID
    public static String MediumCode = "";
    // AppID
    private static String appId = "";
    // CSJ id
    private static String appId2 = "";
    // 全局对象传参，可通过key获取
    private Map objectMap = new HashMap();

    private ADShow() {
    }

    // 单例对象
    public static ADShow getInstance() {
        return instance;
    }

    /**
     * Values live in a plain HashMap held by the singleton, so they stay until rRNM removes them
     * or the process ends. An absent key gives null. Access is not synchronized.
     */
    public Object gRNM(String key) {
        return objectMap.get(key);
    }

    public void rRNM(String key) {
        try {
            objectMap.remove(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 传参，可通过key获取
    public void wRNM(String key, Object obj) {
        try {
            objectMap.put(key, obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // debug模式
    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    // 特殊处理
    public static boolean isRt(Context context) {
        // adIsTotal stays -1 until fetchAdEnabledState parses an enabled response in this process,
        // and until then the persisted AD_IsTotal decides. Any stored value other than 1 gives
        // false. If the key is absent or context is null, the result falls to adIsTotal == 1,
        // which is false while it is -1. Once the fetch has set adIsTotal, prefs are no longer
        // read.
        if (context != null && adIsTotal == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (prefs.contains("AD_IsTotal")) {
                int isTotal = prefs.getInt("AD_IsTotal", 0);
                Log.d("IsTotal", "" + isTotal);
                return 1 == isTotal;
            }
        }
        return adIsTotal == 1;
    }

    /**
     * 从assets存储的MediaCode
     */
    private static String readMediaCodeFromAssets(Context context) {
        // The whole asset is read in one read sized by available(). Any failure (missing asset,
        // empty content, bad JSON, missing key) is logged and yields "". init then stores that
        // value, and fetchAdEnabledState skips the service check for it.
        try {
            InputStream is = context.getAssets().open("gdtucfg");
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            is.close();
            String result = new String(buffer, "utf-8");
            if (result == null || result.length() == 0) {
                NSLog.e(TAG, "未获取mediaCode", new Exception("gdtucfg"));
                return "";
            }
            JSONObject json = new JSONObject(result);
            if (!json.has("gdt_m_c")) {
                NSLog.e(TAG, "未配置mediaCode", new Exception("gdtucfg"));
                return "";
            }
            return json.getString("gdt_m_c");
        } catch (Exception ex) {
            NSLog.e(TAG, "获取mediaCode失败：", ex);
        }
        return "";
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        init(readMediaCodeFromAssets(context), context);
    }

    public static void init(String mediumCode, Context context) {
        // Order matters here. MediumCode must be set and persisted before fetchAdEnabledState,
        // which skips all work when it is empty, and before initFadSdk reads it.
        // fetchAdEnabledState must run before initTtSdk because appId2 only gets a value from the
        // fetch response.
        MediumCode = mediumCode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so AD_MediumCode is stored before loadCacheConfig may need
        // it to rebuild the decryption key.
        prefs.edit().putString("AD_MediumCode", MediumCode).commit();
        // 0、检查能否使用广告服务
        fetchAdEnabledState(context);
        // 1、初始化CSJ的SDK
        initTtSdk(context, false);
        // 2、初始化FAD的SDK
        initFadSdk(context);

        // Toast failures are ignored so a debug-only message can never abort init.
        if (isDebug() && !adEnabled) {
            try {
                Toast.makeText(context, "未开启广告服务", Toast.LENGTH_LONG).show();
            } catch (Exception egg) {
            }
        }
        // 上报设备信息
        ApiService api = ApiService.getInstance();
        // Device info is posted even when ads are disabled. The callback only logs, so a failure
        // here has no effect on ad state.
        JSONObject json = DeUtil.description(context);
        try {
            json.put("MediumCode", MediumCode);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        api.postDeviceInfo(json.toString(), new HttpCallback() {
            @Override
            public void onComplete(Response resp) {
                NSLog.i(TAG, "onComplete/response:" + resp.getBody());
            }

            @Override
            public void onError(Throwable ex) {
                NSLog.e(TAG, "postDeviceInfo", ex);
            }
        });
    }

    //********************************************************************************************//
    //********************************************************************************************//
    //******头条SDK初始化
    //********************************************************************************************//
    //********************************************************************************************//

    /**
     * 初始化头条SDK
     */
    private static void initTtSdk(Context context, boolean multi) {
        // appId2 is only ever set from the AppID1 field of the fetch response, never from prefs.
        // If that fetch failed or returned no AppID1, this SDK stays uninitialised until init runs
        // again with a successful fetch.
        if (TsUtil.isEmpty(appId2)) {
            NSLog.i(TAG, "网盟appId空");
            return;
        }
        // 初始化配置
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appId2)
                // 使用TextureView控件播放视频
                .useTextureView(true)
                .appName("APP")
                .titleBarTheme(1)
                .allowShowNotify(false)    // 是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(false)//是否在锁屏场景支持展示广告落地页
                .debug(debug)
                // 允许直接下载的网络状态集合
                .directDownloadNetworkType(4, 5, 3)
                .supportMultiProcess(multi)
                .build();
        // 初始化SDK
        TTAdSdk.init(context.getApplicationContext(), config);
    }

    //********************************************************************************************//
    //********************************************************************************************//
    //******FAD SDK初始化：
    //********************************************************************************************//
    //********************************************************************************************//

    /**
     * 初始化FAD 的SDK
     */
    private static void initFadSdk(Context context) {
        // The FAD SDK is always initialised, even when ads are disabled or MediumCode is empty. It
        // gets an empty appId plus the media code and serial number.
        FADConfig config = new FADConfig.Builder(context.getApplicationContext())
                .appId("")
                .debug(debug)
                .mediaCode(MediumCode)
                .serialNo(DeUtil.getSerialNo())
                .build();
        FADSDK.init(context.getApplicationContext(), config);
    }

    //********************************************************************************************//
    //********************************************************************************************//
    //******GDT SDK
    //********************************************************************************************//
    //********************************************************************************************//

    /**
     * 设置GDT SDK是否多进程
     *
     * @param multiProcess 是否多进程
     */
    public static void setMultiProcess(boolean multiProcess) {
        // This passes straight through to MultiProcessFlag; ADShow keeps no copy of the flag.
        MultiProcessFlag.setMultiProcess(multiProcess);
    }

    public static boolean isMultiProcess() {
        return MultiProcessFlag.isMultiProcess();
    }

    /**
     * 设置模板广告版本
     *
     * @param version 模板广告版本
     */
    public static void setNativeVersion(Context context, float version) {
        // Every get*NativeVersion method reads this back as GDTNATIVE_V, with a default of 1. Only
        // exactly 2 switches splash, interstitial, native custom and banner to their second Gdt
        // class. The value is read at each load, so a change applies to the next ad created.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putFloat("GDTNATIVE_V", version).commit();
    }

    //********************************************************************************************//
    //********************************************************************************************//
    //******Ad data state cache
    //********************************************************************************************//
    //********************************************************************************************//

    //获取是否允许使用广告服务
    private static synchronized void fetchAdEnabledState(Context context) {
        // This is synchronized on the class, so init and getAppId never run two checks at once. It
        // blocks the caller for up to two network round trips (checkADEnabled, then
        // loadPositionID), each executed on a new thread and awaited.
        if (MediumCode != null && MediumCode.length() > 0) {
            Response resp = new MService().checkADEnabled(MediumCode);
            // A null response or a non-200 code changes nothing. adEnabled, the ids and the caches
            // keep their previous values, so with the default adEnabled = true, ads stay enabled
            // when the service cannot be reached.
            if (resp != null && resp.getCode() == 200) {
                // adEnabled is cleared before parsing, so any body without Enabled:true leaves ads
                // disabled. A JSONException thrown after this point skips the clearing block
                // below. In that case adEnabled stays false while the previous appId, appId2 and
                // cache stay in memory.
                adEnabled = false;// 不支持广告
                String body = resp.getBody();
                // 解析body,判断是否支持广告/APPID
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    JSONObject json = new JSONObject(body);
                    if (json.has("Enabled") && json.getBoolean("Enabled")) {
                        adEnabled = true;// 支持广告
                        //广告服务APPID
                        if (json.has("AppID")) {
                            // appId is assigned before cachePositions runs below because it is
                            // part of the encryption key. A response without AppID removes the
                            // stored APPID but leaves the in-memory appId as it was.
                            appId = json.getString("AppID");
                            prefs.edit().putString("APPID", appId).commit();
                        } else {
                            prefs.edit().remove("APPID").commit();
                        }
                        if (json.has("AppID1")) {
                            // The same rule holds for appId2, the id initTtSdk needs. A missing
                            // AppID1 removes APPID2 from prefs but keeps the in-memory value.
                            appId2 = json.getString("AppID1");
                            prefs.edit().putString("APPID2", appId2).commit();
                        } else {
                            prefs.edit().remove("APPID2").commit();
                        }
                        //广告特殊处理标识
                        if (json.has("IsTotal")) {
                            // Any IsTotal value is kept, and isRt treats only 1 as true. When the
                            // field is absent, adIsTotal becomes 0 rather than -1, so isRt stops
                            // consulting prefs for the rest of the process.
                            adIsTotal = json.getInt("IsTotal");
                            prefs.edit().putInt("AD_IsTotal", json.getInt("IsTotal")).commit();
                        } else {
                            adIsTotal = 0;
                            prefs.edit().remove("AD_IsTotal").commit();
                        }

                        //广告配置的缓存
                        Response pos_resp = new MService().loadPositionID(MediumCode);
                        // Position config is requested only when ads are enabled. A failed call
                        // keeps the previous encrypted config in prefs and the current in-memory
                        // cache.
                        if (pos_resp != null && pos_resp.getCode() == 200) {
                            new MService().cachePositions(pos_resp.getBody(), context);
                        } else {
                            NSLog.e(TAG, "loadPositionID,接口调用失败", new Exception(pos_resp == null ? "接口调用失败" : pos_resp.getMessage()));
                        }
                    }
                    // This block runs when Enabled is false or absent. It drops the in-memory ids
                    // and config and removes the stored ids and the encrypted gdt_tt_ config.
                    // AD_IsTotal and AD_MediumCode are left in prefs.
                    if (!adEnabled) {
                        // 清空缓存的数据
                        appId = "";
                        appId2 = "";
                        cache = null;
                        NSLog.i(TAG, "不允许开启AD[" + MediumCode + "]");
                        prefs.edit().remove("gdt_tt_")
                                .remove("APPID")
                                .remove("APPID2")
                                .commit();
                    }
                } catch (JSONException ex) {
                    NSLog.e(TAG, "判断是否开启广告失败[" + MediumCode + "]", ex);
                }
            }
        }
    }

    /**
     * This is a blocking HTTP helper. Each call runs the request on a new thread and waits for it
     * with FutureTask.get without a timeout, so the calling thread blocks for as long as the
     * request takes. Any exception, including interruption while waiting, returns null.
     */
    private static class MService {
        private final String tag = "MService";
        /**
         * baseUrl is read once per MService instance, and fetchAdEnabledState creates a new
         * instance for each call.
         */
        private final String baseUrl = ApiService.getInstance().getWord();

        /**
         * This uses the same endpoint as loadPositionID; the two requests differ only by the
         * PositionType parameter and the Accept header.
         */
        public Response checkADEnabled(final String mediaCode) {
            try {
                FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
                    @Override
                    public Response call() throws IOException {
                        return Request.newRequest(new Request.Builder()
                                .url(baseUrl + "V2_Medium")
                                .method(HttpMethod.GET)
                                .headers("Content-Type", "text/plain; charset=UTF-8")
                                .params("MediumCode", mediaCode)
                                .params("serial_no", DeUtil.getSerialNo())
                        ).execute();
                    }
                });
                new Thread(task).start();
                return task.get();
            } catch (Exception ex) {
                ex.printStackTrace();
                NSLog.e(tag, "checkADEnabled error:", ex);
                return null;
            }
        }

        /**
         * The body is handed to cachePositions, which accepts it only if it parses as a non-empty
         * JSON array.
         */
        public Response loadPositionID(final String mediumCode) {
            try {
                FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
                    @Override
                    public Response call() throws IOException {
                        return Request.newRequest(new Request.Builder()
                                .url(baseUrl + "V2_Medium")
                                .method(HttpMethod.GET)
                                .headers("Content-Type", "text/plain; charset=UTF-8")
                                .headers("Accept", "application/json")
                                .params("PositionType", "-1")
                                .params("MediumCode", mediumCode)
                                .params("serial_no", DeUtil.getSerialNo())
                        ).execute();
                    }
                });
                new Thread(task).start();
                return task.get();
            } catch (Exception ex) {
                ex.printStackTrace();
                NSLog.e(tag, "loadPositionID error:", ex);
                return null;
            }
        }

        private void cachePositions(String resp, Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // 解析body，缓存广告位配置
            try {
                NSLog.i(tag, "load pos id:" + resp);
                // An empty array or a body that is not an array leaves both the stored gdt_tt_
                // value and the in-memory cache unchanged. commit still runs, with an editor
                // holding no changes.
                JSONArray jsons = new JSONArray(resp);
                if (jsons != null && jsons.length() > 0) {
                    // The body is stored before cache is replaced. If encryption fails, the
                    // in-memory cache is still updated but prefs keep the old encrypted body.
                    putEncryptedString(editor, "gdt_tt_", resp);
                    cache = new AdPlatformSelector(jsons);
                }
            } catch (Exception ex) {
                NSLog.e(tag, "loadPositionID,解析body[" + resp + "]失败", ex);
            }
            editor.commit();
        }

        private void putEncryptedString(SharedPreferences.Editor editor, String key, String value) {
            try {
                // The cache key is appId concatenated with the decimal hashCode of MediumCode. For
                // example, appId "A1" and a hash of 12345 give "A112345". loadCacheConfig must
                // build exactly the same string to read the body back, so a change of AppID or
                // MediumCode leaves the stored body unreadable. Any encryption error is swallowed
                // and nothing is put into the editor.
                editor.putString(key, EsUtil.encrypt(value, appId + MediumCode.hashCode()));
            } catch (Exception egg) {
            }
        }
    }

    /**
     * 获取AppID
     */
    public synchronized String getAppId(Context context, int platform, String pageGroupIndex, int groupIndex) {
        // ------------------ app id -------------------//
        if (adEnabled && TextUtils.isEmpty(appId)) {
            // 再次校验一次
            fetchAdEnabledState(context);
        }
        // 配置缓存
        loadCacheIfEmpty(context);
        // Before this point, a missing appId with ads enabled triggers one more
        // fetchAdEnabledState, which blocks on network I/O. A non-empty item name from the cached
        // config for this platform, page group and group index wins over the global appId.
        String rtAppId = "";
        if (cache != null) {
            rtAppId = cache.getItemName(platform, pageGroupIndex, groupIndex);
        }
        if (!TsUtil.isEmpty(rtAppId)) {
            return rtAppId;
        }

        // This falls back to the APPID stored by the last enabled fetch. An empty result is logged
        // and still returned.
        if (TextUtils.isEmpty(appId)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            appId = prefs.getString("APPID", "");
        }
        if (TextUtils.isEmpty(appId)) {
            NSLog.e(TAG, "广告ID空", new Exception("APPID null"));
        }
        return appId;
    }

    /**
     * 获取广告位编码
     *
     * @param platform 平台ID
     */
    public String getPOSID(Context context, int platform, String pageGroupIndex, int groupIndex) {
        // This returns "" when no cached config exists or the config is empty; the caller gets no
        // error.
        String rtPosID = "";
        // cache
        loadCacheIfEmpty(context);
        if (cache != null && !cache.isEmpty()) {
            rtPosID = cache.getItemCode(platform, pageGroupIndex, groupIndex);
        }
        return rtPosID;
    }

    // 根据类型获取广告平台组的配置信息
    private AdPositionList getPositionSlot(Context context, int type, String pageGroupIndex) {
        // This returns null when no cached config exists or the config is empty.
        AdPositionList list = null;
        loadCacheIfEmpty(context);
        if (cache != null && !cache.isEmpty()) {
            list = cache.getPlatformGroup(type, pageGroupIndex);
        }
        return list;
    }

    public AdSlot2 getSlot(Context context, int type, String pageGroupIndex, int groupIndex) {
        // This returns null when no cached config exists or the config is empty.
        AdSlot2 rtSlot = null;
        loadCacheIfEmpty(context);
        if (cache != null && !cache.isEmpty()) {
            rtSlot = cache.getItem(type, pageGroupIndex, groupIndex);
        }
        return rtSlot;
    }

    // 内存中没有广告配置时，读加密缓存的配置
    private void loadCacheIfEmpty(Context context) {
        // This lazily rebuilds the config from prefs, for example after a process restart. An
        // empty config counts as missing, so an empty one is re-read from prefs on every call.
        // Only loadCacheConfig is synchronized; this check is not.
        if (cache == null || cache.isEmpty()) {
            cache = loadCacheConfig(context);
        }
    }

    // 获取广告配置
    private synchronized AdPlatformSelector loadCacheConfig(Context context) {
        // appId and MediumCode are restored from prefs first because together they form the
        // decryption key. Each is only filled when empty, so values already set by a fetch in this
        // process take precedence over stored ones.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(appId)) {
            appId = prefs.getString("APPID", "");
        }
        if (TextUtils.isEmpty(MediumCode)) {
            MediumCode = prefs.getString("AD_MediumCode", "");
        }
        String body = prefs.getString("gdt_tt_", "");// 加密存储的广告配置
        try {
            // Any failure to decrypt or parse, and an empty array, yields null, so callers see no
            // config. The log line includes whatever body holds at that point, which may be the
            // still-encrypted text if decrypt threw.
            body = EsUtil.decrypt(body, appId + MediumCode.hashCode());// 解密
            JSONArray jsons = new JSONArray(body);
            if (jsons == null || jsons.length() <= 0) {
                return null;
            }
            return new AdPlatformSelector(jsons);
        } catch (Exception ex) {
            NSLog.e(TAG, "cache,解析body[" + body + "]失败", ex);
            return null;
        }
    }

    //********************************************************************************************//
    //********************************************************************************************//
    // 客户端函数
    //********************************************************************************************//
    //********************************************************************************************//
    private boolean checkAdEnabled(ADListener listener) throws Exception {
        // There are four identical overloads because the listener types differ. When ads are
        // disabled, a null listener makes this throw; otherwise onError gets code -9999 and false
        // is returned, so the add* method returns null. The native express, media, media list,
        // paster and custom list creators never go through this check.
        if (adEnabled) {
            return true;
        }
        if (listener == null) {
            throw new Exception("未开启广告服务");
        }
        listener.onError(new ADError(-9999, "未开启广告服务"));
        return false;
    }

    private boolean checkAdEnabled(ADSplashListener listener) throws Exception {
        if (adEnabled) {
            return true;
        }
        if (listener == null) {
            throw new Exception("未开启广告服务");
        }
        listener.onError(new ADError(-9999, "未开启广告服务"));
        return false;
    }

    private boolean checkAdEnabled(ADRewardListener listener) throws Exception {
        if (adEnabled) {
            return true;
        }
        if (listener == null) {
            throw new Exception("未开启广告服务");
        }
        listener.onError(new ADError(-9999, "未开启广告服务"));
        return false;
    }

    private boolean checkAdEnabled(ADNativeCustomListener listener) throws Exception {
        if (adEnabled) {
            return true;
        }
        if (listener == null) {
            throw new Exception("未开启广告服务");
        }
        listener.onError(new ADError(-9999, "未开启广告服务"));
        return false;
    }

    private String getPrefString(Context context, String key) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        return pre.getString(key, "");
    }

    /**
     * 添加到指定容器
     */
    public ADBanner addBanner(Activity activity, ViewGroup container, boolean isAutoReload, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            // "GroupIndex" is the default posId used by every overload that takes none.
            return new ADBanner().load(activity, container, isAutoReload, "GroupIndex", listener);
        }
        return null;
    }

    public ADBanner addBanner(Activity activity, ViewGroup container, boolean isAutoReload, String posId, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADBanner().load(activity, container, isAutoReload, posId, listener);
        }
        return null;
    }

    /**
     * 添加到指定id的ViewGroup
     */
    public ADBanner addBanner(Activity activity, int id, boolean isAutoReload, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADBanner().load(activity, id, isAutoReload, "GroupIndex", listener);
        }
        return null;
    }

    public ADBanner addBanner(Activity activity, int id, boolean isAutoReload, String posId, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADBanner().load(activity, id, isAutoReload, posId, listener);
        }
        return null;
    }

    /**
     * 指定广告位置
     */
    public ADBanner addBanner(Activity activity, BannerPosition pos, int refreshTime, boolean showClose, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADBanner().load(activity, pos, refreshTime, showClose, "GroupIndex", listener);
        }
        return null;
    }

    public ADBanner addBanner(Activity activity, BannerPosition pos, int refreshTime, boolean showClose, String posId, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADBanner().load(activity, pos, refreshTime, showClose, posId, listener);
        }
        return null;
    }

    /**
     * 插屏广告
     */
    public ADInterstitial addInterstitial(Activity activity, boolean fullscreen, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADInterstitial().load(activity, fullscreen, "GroupIndex", listener);
        }
        return null;
    }

    public ADInterstitial addInterstitial(Activity activity, boolean fullscreen, String posId, ADListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADInterstitial().load(activity, fullscreen, posId, listener);
        }
        return null;
    }

    /**
     * 开屏广告，添加到rootContainer，默认全屏
     */
    public ADSplash addSplash(Activity activity, ViewGroup rootContainer, View skipView, int fetchDelay, ADSplashListener listener) throws Exception {
        // This overload always loads fullscreen, because ADSplash.load fills in true.
        if (checkAdEnabled(listener)) {
            return new ADSplash().load(activity, rootContainer, skipView, fetchDelay, listener);
        }
        return null;
    }

    public ADSplash addSplash(Activity activity, ViewGroup rootContainer, View skipView, int fetchDelay, boolean fullscreen, ADSplashListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADSplash().load(activity, rootContainer, skipView, fetchDelay, fullscreen, listener);
        }
        return null;
    }

    /**
     * 自渲染广告
     ***/
    public ADNativeCustom addNativeCustom(Activity activity, int width, int height, ViewGroup container, boolean isFullscreen, boolean showCloseBtn, int count, String posId, ADNativeCustomListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADNativeCustom().load(activity, width, height, container, isFullscreen, showCloseBtn, count, posId, listener);
        }
        return null;
    }

    /**
     * 自渲染广告，指定位置
     */
    public ADNativeCustom adNativeCustom(Activity activity, int width, int height, int x, int y, boolean isFullscreen, boolean showCloseBtn, int count, String posId, ADNativeCustomListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADNativeCustom().load(activity, width, height, x, y, isFullscreen, showCloseBtn, count, posId, listener);
        }
        return null;
    }

    /**
     * 自渲染广告列表
     */
    public ADNativeCustomList addNativeCustomList(Context context, ADNativeCustomListListener listener) {
        return new ADNativeCustomList().loadAdList(context, listener);
    }

    /**
     * 原生模板广告
     */
    public ADNativeExpress addNativeExpress(Activity activity, int width, int height, ViewGroup container, boolean isAutoReload, boolean isShowCloseBtn, int count, ADNativeExpressListener listener) {
        return new ADNativeExpress().load(activity, width, height, container, isAutoReload, isShowCloseBtn, count, listener);
    }

    @Deprecated
    public ADNativeExpress addNativeExpress(Activity activity, int width, int height, int x, int y, boolean isAutoReload, boolean isShowCloseBtn, int count, ADNativeExpressListener listener) {
        return new ADNativeExpress().load(activity, width, height, x, y, isAutoReload, isShowCloseBtn, count, listener);
    }

    public ADNativeExpressList addNativeExpressList(Context context, boolean isAutoReload, ADNativeExpressListListener listener) {
        return new ADNativeExpressList().load(context, isAutoReload, listener);
    }

    /**
     * 小视频
     */
    public ADNativeMedia addNativeMedia(Activity activity, ViewGroup container, boolean isShowCloseBtn, boolean isAutoPlay, boolean mutePlayOnWebAc, int count, ADNativeMediaListener listener) {
        return new ADNativeMedia().load(activity, container, isShowCloseBtn, isAutoPlay, mutePlayOnWebAc, count, listener);
    }

    @Deprecated
    public ADNativeMedia addNativeMedia(Activity activity, int width, int height, boolean isShowCloseBtn, boolean isAutoPlay, boolean mutePlayOnWebAc, int count, ADNativeMediaListener listener) {
        return new ADNativeMedia().load(activity, width, height, isShowCloseBtn, isAutoPlay, mutePlayOnWebAc, count, listener);
    }

    public ADNativeMediaList addNativeMediaList(Activity activity, ADNativeMediaListListener listener) {
        return new ADNativeMediaList().loadAdList(activity, listener);
    }

    /**
     * 贴片广告
     */
    public ADNativeMediaPaster addNativeMediaPaster(Activity activity, ViewGroup container, boolean autoLoad, boolean autoPlay, int count, ADNativeMediaPasterListener listener) {
        return new ADNativeMediaPaster().load(activity, container, autoLoad, autoPlay, count, listener);
    }

    @Deprecated
    public ADNativeMediaPaster addNativeMediaPaster(Activity activity, int width, int height, boolean autoLoad, boolean autoPlay, int count, ADNativeMediaPasterListener listener) {
        return new ADNativeMediaPaster().load(activity, width, height, autoLoad, autoPlay, count, listener);
    }

    /**
     * 激励视频
     * 默认为预加载
     ***/
    public ADReward addRewardVideo(Activity activity, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADReward().load(activity, true, "GroupIndex", listener);
        }
        return null;
    }

    /**
     * 激励视频
     * 默认为预加载
     ***/
    public ADReward addRewardVideo(Activity activity, String posId, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADReward().load(activity, true, posId, listener);
        }
        return null;
    }

    /**
     * 激励视频
     * 是否预加载
     ***/
    public ADReward addRewardVideo(Activity activity, boolean preload, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADReward().load(activity, preload, "GroupIndex", listener);
        }
        return null;
    }

    public ADReward addRewardVideo(Activity activity, boolean preload, String posId, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADReward().load(activity, preload, posId, listener);
        }
        return null;
    }

    /**
     * 原生模板激励视频
     ***/
    public ADRewardNative adPreVideo(Activity activity, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADRewardNative().load(activity, "GroupIndex", listener);
        }
        return null;
    }

    public ADRewardNative adPreVideo(Activity activity, String posId, ADRewardListener listener) throws Exception {
        if (checkAdEnabled(listener)) {
            return new ADRewardNative().load(activity, posId, listener);
        }
        return null;
    }

    //******************************************** 开屏 ********************************************//

    /**
     * 开屏广告
     */
    public class ADSplash {
        /**
         * This is the splash ad with fallback. load picks a platform from the rolling counter.
         * Each onError from the current loader asks the cache for the next platform and builds a
         * new loader, until the cache gives -1 or the platform this load started with. posId is
         * never reassigned in this class, so splash always uses "GroupIndex".
         */
        private Activity activity;
        private ViewGroup container;
        private View skipView;// 可空
        private int timeout;
        private boolean fullScreen;
        private int platform;
        private int lastPlatform;
        private float nativeVersion = 1.0F;
        private String posId = "GroupIndex";
        private ADSplashListener listener;
        private ASplash splash;

        /**
         * The same listener instance is handed to every loader, so errors from any fallback loader
         * come back here. All other events are forwarded unchanged to the caller's listener.
         */
        private ADSplashListener innerListener = new ADSplashListener() {

            @Override
            public void onError(ADError error) {
                // A finished or invalid activity stops the chain at once, so no loader is built
                // for a window that is gone.
                if (!TsUtil.isValidActivity(activity)) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                    return;
                }
                // -1 means load found no platform, so there is nothing to fall back from.
                if (-1 == platform) {// 没得切换了
                    if (listener != null) {
                        listener.onError(error);
                    }
                    return;
                }
                // 获取下一个广告平台
                int last = platform;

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
                    NSLog.d(TAG, "splash exchange from " + last + " to " + platform);
                }

                // lastPlatform is set only by load, so this ends the chain when the cache cycles
                // back to the starting platform. For example, if starting from 1 the cache then
                // gives 2, 4 and 1, three loaders are tried and the third error goes to the
                // caller.
                if (lastPlatform == platform || -1 == platform) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                    return;
                }

                try {
                    if (platform == 1) {// GDT
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildSplashSwitchMessage(last, platform));
                        }
                        // The version is re-read from prefs at each switch, so a setNativeVersion
                        // call between attempts takes effect. Only exactly 2 picks the unified
                        // loader, and any other value, for example 1.5, gets the older one.
                        nativeVersion = getNativeVersion(activity);
                        if (nativeVersion == 2) {
                            splash = new GdtUnifiedSplashLoader(activity, container, skipView, timeout, fullScreen, posId, this);
                        } else {
                            splash = new GdtSplashLoader(activity, container, skipView, timeout, fullScreen, posId, this);
                        }
                    } else if (platform == 2) {// CSJ
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildSplashSwitchMessage(last, platform));
                        }
                        splash = new TtSplashLoader(activity, container, skipView, timeout, fullScreen, posId, this);
                    } else if (platform == 4) {// FAD
                        splash = new FadSplashLoader(activity, container, skipView, timeout, fullScreen, posId, innerListener);
                    } else {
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

            }

            @Override
            public void onSuccess() {// fetched data
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onDismissed() {
                if (listener != null) {
                    listener.onDismissed();
                }
            }

            @Override
            public void onTick(long l) {
                if (listener != null) {
                    listener.onTick(l);
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        };

        private ADSplash() {
        }

        private ADSplash load(Activity activity, ViewGroup container, View skipView, int timeout, ADSplashListener listener) {
            return load(activity, container, skipView, timeout, true, listener);
        }

        /**
         * 开启混合定制的开屏广告
         *
         * @param activity          上下文环境
         * @param container         可用于显示广告的容器
         * @param skipView          跳过view，可空
         * @param timeout           拉取超时时间
         * @param isFullScreen      是否全屏
         * @param splashListener    广告事件回调
         */
        private ADSplash load(Activity activity, ViewGroup container, View skipView,
                              int timeout, boolean isFullScreen, ADSplashListener splashListener) {
            listener = splashListener;
            this.activity = activity;
            this.container = container;
            this.skipView = skipView;
            this.timeout = timeout;
            this.fullScreen = isFullScreen;

            // The persisted splash counter advances even when no config exists and -1 comes back.
            platform = getPlatformByTimes(activity);
            lastPlatform = platform;

            if (platform == 1) {// GDT
                nativeVersion = getNativeVersion(activity);
                if (nativeVersion == 2) {
                    splash = new GdtUnifiedSplashLoader(activity, container, skipView, timeout, isFullScreen, posId, innerListener);
                } else {
                    splash = new GdtSplashLoader(activity, container, skipView, timeout, isFullScreen, posId, innerListener);
                }
            } else if (platform == 2) {// Ct
                splash = new TtSplashLoader(activity, container, skipView, timeout, isFullScreen, posId, innerListener);
            } else if (platform == 4) {// FAD
                splash = new FadSplashLoader(activity, container, skipView, timeout, isFullScreen, posId, innerListener);
            } else {
                // An unsupported value or -1 reports error code -1 directly; no fallback is tried
                // because no loader exists to fail.
                if (splashListener != null) splashListener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }

            return this;
        }

        // ********************************************************************************************//
        // ********************************************************************************************//
        // 自定义广告：

        private int getPlatformByTimes(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // This counter is shared by all splash ads because its key has no posId. It starts at
            // 1 on a fresh install and is persisted after each pick, so the next call, even in a
            // later process, passes the next value to pickSplashPlatform.
            int times = prefs.getInt("ij_splash_times", 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickSplashPlatform(times, posId);
            }
            NSLog.d(TAG, "splash.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_splash_times", times).commit();
            return pValue;
        }

        // 原生模板广告版本
        private float getNativeVersion(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            float nv = prefs.getFloat("GDTNATIVE_V", 1);
            NSLog.i(TAG, "splash native ver:" + nv);
            return nv;
        }


        // 定制广告自定义方法扩展：

        private int getNextSplashPlatform(int current) {
            // Only null triggers a reload here, while loadCacheIfEmpty also reloads an empty
            // config. Returning -1 ends the fallback chain.
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            if (cache == null) {
                return -1;
            }
            return cache.nextSplashPlatform(posId, current);
        }

        private String buildSplashSwitchMessage(int from, int to) {
            StringBuilder buf = new StringBuilder();
            buf.append("无").append(TsUtil.platformName(from)).append("开屏").append("->").append(TsUtil.platformName(to));
            return buf.toString();
        }
    }


    //******************************************** 插屏 ********************************************//
    public class ADInterstitial {
        /**
         * This is the interstitial ad, with the same fallback chain as ADSplash plus reloads
         * through loadAd that pick a fresh platform. Unlike splash, the counter key includes
         * posId.
         */
        private Activity activity;
        private boolean fullScreen;
        private boolean firstLoad = true;
        private int times = 1;
        private int platform;// 平台
        private int lastPlatform;// 上次平台
        private float version = 1.0F;// 模板广告类型
        private String posId = "GroupIndex";
        private ADListener listener;
        private AInterstitial adImpl;
        private ADListener innerListener = new ADListener() {

            @Override
            public void onError(ADError error) {
                if (!TsUtil.isValidActivity(activity)) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                if (-1 == platform) {// 没得切换了
                    if (listener != null) listener.onError(error);
                    return;
                }
                // 获取下一个广告平台
                int last = platform;

                try {
                    platform = nextPlatform(platform);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NSLog.e(TAG, "calculate interstital next:", ex);
                    if (listener != null) listener.onError(error);
                    return;
                }

                if (isDebug()) {
                    NSLog.d(TAG, "interstital exchange from " + last + " to " + platform);
                }

                if (lastPlatform == platform || -1 == platform) {
                    if (listener != null) listener.onError(error);
                    return;
                }

                try {
                    if (platform == 1) {// GDT
                        if (isDebug()) {
                            TsUtil.showToast(activity, getSwitchMessage(last, platform));
                        }
                        // The version is re-read at each switch, so only a current GDTNATIVE_V of
                        // exactly 2 picks InterstitialAd2.
                        version  = getInterstitialNativeVersion(activity);
                        if (version == 2) {
                            adImpl = new InterstitialAd2(activity, fullScreen, posId, this);
                        } else {
                            adImpl = new InterstitialAd(activity, fullScreen, posId, this);
                        }
                    } else if (platform == 2) {// CT
                        if (isDebug()) {
                            TsUtil.showToast(activity, getSwitchMessage(last, platform));
                        }
                        adImpl = new TtInterstitialAd(activity, fullScreen, posId, this);
                    } else if (platform == 4) {// FAD
                        if (isDebug()) {
                            TsUtil.showToast(activity, getSwitchMessage(last, platform));
                        }
                        adImpl = new FADInterstitialAd(activity, fullScreen, posId, this);
                    } else {
                        if (listener != null) listener.onError(error);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) listener.onError(error);
                }
            }

            @Override
            public void onSuccess() {// fetched data
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onClose() {
                if (listener != null) listener.onClose();
            }
        };

        private ADInterstitial() {
        }

        private ADInterstitial load(Activity activity, boolean fullScreen, String posId, ADListener listener) {
            this.activity = activity;
            this.fullScreen = fullScreen;
            this.listener = listener;
            this.posId = posId;
            // With fullScreen true, firstLoad starts false, so even the first loadAd takes the
            // reload path. That path closes the impl built here, picks a platform again and
            // advances the counter a second time. With fullScreen false, the first loadAd starts
            // the impl built here.
            this.firstLoad = !fullScreen;

            this.platform = getInterstitialPlatform();
            this.lastPlatform = platform;

            if (platform == 1) {
                version = getInterstitialNativeVersion(activity);
                if (version == 2) {
                    adImpl = new InterstitialAd2(activity, fullScreen, posId, innerListener);
                } else {
                    adImpl = new InterstitialAd(activity, fullScreen, posId, innerListener);
                }
            } else if (platform == 2) {
                adImpl = new TtInterstitialAd(activity, fullScreen, posId, innerListener);
            } else if (platform == 4) {
                adImpl = new FADInterstitialAd(activity, fullScreen, posId, innerListener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        private int getInterstitialPlatform() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // This counter is per posId, defaulting to 1. For example, posIds "a" and "b" rotate
            // independently under ij_interstitial_times_a and ij_interstitial_times_b.
            times = prefs.getInt("ij_interstitial_times_" + posId, 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickInterstitialPlatform(times, posId);
            }
            NSLog.d(TAG, "interstitial.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_interstitial_times_" + posId, times).commit();
            return pValue;
        }

        private float getInterstitialNativeVersion(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            float nv = prefs.getFloat("GDTNATIVE_V", 1);
            NSLog.i(TAG, "interstitial native ver:" + nv);
            return nv;
        }

        public void loadAd() {
            // The first call only starts the impl prepared in load. Later calls close the current
            // impl, pick a platform again and reset lastPlatform, so the fallback chain starts
            // over from the new pick. The rebuilt impl is only constructed here; no loadAd call is
            // made on it.
            if (firstLoad) {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd();
                }
            } else {// 非首次加载
                try {
                    if (adImpl != null) {
                        adImpl.closeAd();
                    }
                    this.platform = getInterstitialPlatform();
                    this.lastPlatform = platform;
                    if (platform == 1) {
                        version = getInterstitialNativeVersion(activity);
                        if (version == 2) {
                            adImpl = new InterstitialAd2(activity, fullScreen, posId, innerListener);
                        } else {
                            adImpl = new InterstitialAd(activity, fullScreen, posId, innerListener);
                        }
                    } else if (platform == 2) {
                        adImpl = new TtInterstitialAd(activity, fullScreen, posId, innerListener);
                    } else if (platform == 4) {
                        adImpl = new FADInterstitialAd(activity, fullScreen, posId, innerListener);
                    } else {
                        // This reaches the listener as ADError -1 through the catch below, and the
                        // previous impl has already been closed by then.
                        throw new Exception("不支持的平台[" + platform + "]");
                    }
                } catch (Exception ex) {
                    NSLog.e(TAG, "interstitial.loadAd", ex);
                    if (listener != null) listener.onError(new ADError(-1, ex.getMessage()));
                }
            }
        }

        public void show() {
            if (adImpl != null) {
                adImpl.show();
            }
        }

        public void showAsPopupWindow() {
            if (adImpl != null) {
                adImpl.showAsPopupWindow();
            }
        }

        public void closeAd() {
            if (adImpl != null) {
                adImpl.closeAd();
            }
        }

        // ********************************************************************************************//
        // ********************************************************************************************//
        // 自定义广告：

        private int nextPlatform(int current) {
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            if (cache == null) {
                return -1;
            }
            return cache.interstitialNextPlatform(posId, current);
        }

        // 定制广告自定义方法扩展：
        private String getSwitchMessage(int from, int to) {
            StringBuilder buf = new StringBuilder();
            buf.append("无").append(TsUtil.platformName(from)).append("插屏").append("->").append(TsUtil.platformName(to));
            return buf.toString();
        }

    }


    //******************************************** 自定义广告 ********************************************//
    public class ADNativeCustom {
        /**
         * This is the self-rendered native ad, placed either into a ViewGroup (groupMode true) or
         * at x/y. The mode chosen by load is kept for every fallback and reload, and the fallback
         * chain works as in ADSplash.
         */
        private Activity activity;
        private int width;
        private int height;
        private int x;
        private int y;
        private boolean fullScreen;
        private boolean showClose;
        private boolean groupMode;
        private ViewGroup group;
        private int count;
        private int times = 1;
        private int platform;// 平台
        private int lastPlatform;// 上次平台
        private float version = 1.0F;// 模板广告类型
        private boolean firstLoad = true;
        private String posId = "GroupIndex";
        private ADNativeCustomListener listener;
        private ANativeCustom adImpl;
        private ADNativeCustomListener innerListener = new ADNativeCustomListener() {
            @Override
            public void onError(ADError error) {
                if (!TsUtil.isValidActivity(activity)) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                if (-1 == platform) {// 没得切换了
                    if (listener != null) listener.onError(error);
                    return;
                }
                // 获取下一个广告平台
                int last = platform;

                try {
                    platform = nextPlatform(platform);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NSLog.e(TAG, "calculate nativecustom next:", ex);
                    if (listener != null) listener.onError(error);
                    return;
                }

                if (isDebug()) {
                    NSLog.d(TAG, "nativecustom exchange from " + last + " to " + platform);
                    TsUtil.showToast(activity, getSwitchMessage(last, platform));
                }

                if (lastPlatform == platform || -1 == platform) {
                    if (listener != null) listener.onError(error);
                    return;
                }

                try {

                    if (groupMode) {// 直接添加在指定group容器中
                        if (platform == 1) {// GDT
                            version = getNativeCustomNativeVersion(activity);
                            if (version == 2) {
                                adImpl = new NativeCustomAd3(activity, width, height, group, fullScreen, showClose, count, posId, this);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, group, fullScreen, showClose, count, posId, this);
                            }
                        } else if (platform == 2) {// Ct
                            adImpl = new NativeCustomAd4(activity, width, height, group, fullScreen, showClose, count, posId, this);
                        } else if (platform == 4) {// FAD
                            adImpl = new NativeCustomAd(activity, width, height, group, fullScreen, showClose, count, posId, this);
                        } else {
                            if (listener != null) listener.onError(error);
                        }
                    } else {// 浮层形式
                        if (platform == 1) {// GDT
                            version = getNativeCustomNativeVersion(activity);
                            if (version == 2) {
                                adImpl = new NativeCustomAd3(activity, width, height, x, y, fullScreen, showClose, count, posId, this);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, x, y, fullScreen, showClose, count, posId, this);
                            }
                        } else if (platform == 2) {// Ct
                            adImpl = new NativeCustomAd4(activity, width, height, x, y, fullScreen, showClose, count, posId, this);
                        } else if (platform == 4) {// FAD
                            adImpl = new NativeCustomAd(activity, width, height, x, y, fullScreen, showClose, count, posId, this);
                        } else {
                            if (listener != null) listener.onError(error);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) listener.onError(error);
                }
            }

            @Override
            public void onSuccess() {// fetched data
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onClose(int count, View view) {
                if (listener != null) listener.onClose(count, view);
            }
        };

        private ADNativeCustom() {
        }

        /**
         * 自渲染广告，添加到指定容器
         *
         * @param activity 上下文环境
         * @param width    广告视图宽度
         * @param height   广告视图高度
         * @param group    容器
         * @param count    广告一次拉取的广告数量
         */
        private ADNativeCustom load(Activity activity, int width, int height, ViewGroup group, boolean fullScreen, boolean showClose, int count, String posId, ADNativeCustomListener listener) {
            this.activity = activity;
            this.width = width;
            this.height = height;
            this.group = group;
            this.fullScreen = fullScreen;
            this.showClose = showClose;
            this.count = count;
            this.listener = listener;
            // An empty posId becomes "GroupIndex". The parameter is reassigned too, so the loaders
            // below receive the defaulted value.
            this.posId = posId = TsUtil.isEmpty(posId) ? "GroupIndex" : posId;

            this.groupMode = true;
            this.platform = getNativeCustomPlatform(activity);
            this.lastPlatform = platform;
            if (platform == 1) {// GDT
                version = getNativeCustomNativeVersion(activity);
                if (version == 2) {
                    adImpl = new NativeCustomAd3(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                } else {
                    adImpl = new NativeCustomAd2(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                }
            } else if (platform == 2) {// Ct
                adImpl = new NativeCustomAd4(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
            } else if (platform == 4) {// FAD
                adImpl = new NativeCustomAd(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }

            return this;
        }

        @Deprecated
        private ADNativeCustom load(Activity activity, int width, int height, int x, int y, boolean fullScreen, boolean showClose, int count, String posId, ADNativeCustomListener listener) {
            this.activity = activity;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            this.fullScreen = fullScreen;
            this.showClose = showClose;
            this.count = count;
            this.listener = listener;
            this.posId = posId = TsUtil.isEmpty(posId) ? "GroupIndex" : posId;

            this.groupMode = false;
            this.platform = getNativeCustomPlatform(activity);
            this.lastPlatform = platform;
            if (platform == 1) {// GDT
                version = getNativeCustomNativeVersion(activity);
                if (version == 2) {
                    adImpl = new NativeCustomAd3(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                } else {
                    adImpl = new NativeCustomAd2(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                }
            } else if (platform == 2) {// Ct
                adImpl = new NativeCustomAd4(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
            } else if (platform == 4) {// FAD
                adImpl = new NativeCustomAd(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }

            return this;
        }

        public void loadAd(int count) {
            // count is stored first so that loaders built later by a fallback use the most recent
            // count. Later calls pick a platform again and construct a new impl with it; loadAd is
            // not called on that impl here.
            this.count = count;
            if (firstLoad) {
                firstLoad = false;
                if (adImpl != null) {
                    adImpl.loadAd(count);
                }
            } else {// 非首次加载
                try {
                    this.platform = getNativeCustomPlatform(activity);
                    this.lastPlatform = platform;
                    if (groupMode) {
                        if (platform == 1) {// GDT
                            version = getNativeCustomNativeVersion(activity);
                            if (version == 2) {
                                adImpl = new NativeCustomAd3(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                            }
                        } else if (platform == 2) {// Ct
                            adImpl = new NativeCustomAd4(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                        } else if (platform == 4) {// FAD
                            adImpl = new NativeCustomAd(activity, width, height, group, fullScreen, showClose, count, posId, innerListener);
                        } else {
                            throw new Exception("不支持的平台[" + platform + "]");
                        }
                    } else {
                        if (platform == 1) {// GDT
                            version = getNativeCustomNativeVersion(activity);
                            if (version == 2) {
                                adImpl = new NativeCustomAd3(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                            } else {
                                adImpl = new NativeCustomAd2(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                            }
                        } else if (platform == 2) {// Ct
                            adImpl = new NativeCustomAd4(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                        } else if (platform == 4) {// FAD
                            adImpl = new NativeCustomAd(activity, width, height, x, y, fullScreen, showClose, count, posId, innerListener);
                        } else {
                            throw new Exception("不支持的平台[" + platform + "]");
                        }
                    }

                } catch (Exception ex) {
                    NSLog.e(TAG, "nativecustom.loadAd", ex);
                    if (listener != null) listener.onError(new ADError(-1, ex.getMessage()));
                }
            }

        }

        public void setVisible(boolean visible) {
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }

        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        // ********************************************************************************************//
        // ********************************************************************************************//
        // 自定义广告：

        private int getNativeCustomPlatform(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // This counter is shared across all posIds because its key has no posId suffix.
            int times = prefs.getInt("ij_nativecustom_times", 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickNativeCustomPlatform(times, posId);
            }
            NSLog.d(TAG, "nativecustom.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_nativecustom_times", times).commit();
            return pValue;
        }

        // 原生模板广告版本
        private float getNativeCustomNativeVersion(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            float nv = prefs.getFloat("GDTNATIVE_V", 1);
            NSLog.i(TAG, "custom native ver:" + nv);
            return nv;
        }

        // 原生自定义方法扩展：
        private int nextPlatform(int current) {
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            if (cache == null) {
                return -1;
            }
            return cache.nativeCustomNextPlatform(posId, current);
        }

        private String getSwitchMessage(int from, int to) {
            StringBuilder buf = new StringBuilder();
            buf.append("无").append(TsUtil.platformName(from)).append("原生自").append("->").append(TsUtil.platformName(to));
            return buf.toString();
        }
    }

    //******************************************** 自定义广告列表 ********************************************//
    public class ADNativeCustomList {
        /**
         * ADNativeCustomList, ADNativeMedia, ADNativeMediaList, ADNativeExpress,
         * ADNativeExpressList and ADNativeMediaPaster each wrap one fixed implementation. They
         * have no platform pick, counter or fallback, and every method does nothing until load has
         * built the impl.
         */
        private ANativeCustomList adImpl;

        private ADNativeCustomList() {
        }

        public ADNativeCustomList loadAdList(Context context, ADNativeCustomListListener listener) {
            adImpl = new NativeCustomListAd(context, listener);
            return this;
        }

        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }
    }

    //******************************************** 小视频 ********************************************//
    public class ADNativeMedia {
        private ANativeMedia adImpl;

        private ADNativeMedia() {
        }

        private ADNativeMedia load(Activity activity, ViewGroup container, boolean isShowCloseBtn, boolean isAutoPlay, boolean mutePlayOnWebAc, int count, ADNativeMediaListener listener) {
            this.adImpl = new NativeMediaManager(activity, container, isShowCloseBtn, isAutoPlay, mutePlayOnWebAc, count, listener);
            return this;
        }

        @Deprecated
        private ADNativeMedia load(Activity activity, int width, int height, boolean isShowCloseBtn, boolean isAutoPlay, boolean mutePlayOnWebAc, int count, ADNativeMediaListener listener) {
            this.adImpl = new NativeMediaManager(activity, width, height, isShowCloseBtn, isAutoPlay, mutePlayOnWebAc, count, listener);
            return this;
        }

        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        public void setVisible(boolean isVisible) {
            if (adImpl != null) {
                adImpl.setVisible(isVisible);
            }
        }

        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        public void setVolumeOn(boolean on) {
            if (adImpl != null) {
                adImpl.setVolumeOn(on);
            }
        }

        public void onResume() {
            if (adImpl != null) {
                adImpl.onResume();
            }
        }

        public void onStop() {
            if (adImpl != null) {
                adImpl.onStop();
            }
        }
    }

    //******************************************** 小视频列表 ********************************************//
    public class ADNativeMediaList {
        private ANativeMediaList adImpl;

        private ADNativeMediaList() {
        }

        // 原生媒体列表广告数据
        public ADNativeMediaList loadAdList(Activity activity, ADNativeMediaListListener listener) {
            this.adImpl = new NativeMediaListLoader(activity, listener);
            return this;
        }

        /**
         * 根据个数获取指定数量的原生媒体广告列表
         */
        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

    }


    //******************************************** 原生模板 ********************************************//

    public class ADNativeExpress {
        private ANativeExpress adImpl;

        private ADNativeExpress() {
        }

        /**
         * isAutoReload 自动刷新
         * count 本次拉取的广告个数
         */
        private ADNativeExpress load(Activity activity, int width, int height, ViewGroup container, boolean isAutoReload, boolean isShowCloseBtn, int count, ADNativeExpressListener listener) {
            this.adImpl = new NativeExpressAd(activity, width, height, container, isAutoReload, isShowCloseBtn, count, listener);
            return this;
        }

        @Deprecated
        private ADNativeExpress load(Activity activity, int width, int height, int x, int y, boolean isAutoReload, boolean isShowCloseBtn, int count, ADNativeExpressListener listener) {
            this.adImpl = new NativeExpressAd(activity, width, height, x, y, isAutoReload, isShowCloseBtn, count, listener);
            return this;
        }

        public void setAdSize(int width, int height) {
            if (adImpl != null) {
                adImpl.setAdSize(width, height);
            }
        }

        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 设置是否可见
         ***/
        public void setVisible(boolean isVisible) {
            if (adImpl != null) {
                adImpl.setVisible(isVisible);
            }
        }

        /**
         * 销毁控件，释放资源
         ***/
        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

    }

    public class ADNativeExpressList {
        private ANativeExpressList adImpl;

        private ADNativeExpressList() {
        }

        private ADNativeExpressList load(Context context, boolean isAutoReload, ADNativeExpressListListener listener) {
            this.adImpl = new NativeExpressAdList(context, isAutoReload, listener);
            return this;
        }

        public void loadAd(int count) {
            if (adImpl != null) {
                adImpl.loadAd(count);
            }
        }

        /**
         * 销毁控件，释放资源
         ***/
        public void destory() {
            if (adImpl != null) {
                adImpl.destory();
            }
        }
    }

    //*******************************************************************************************//
    //******************************************* 常规广告 ***************************************//

    public class ADNativeMediaPaster {
        private ANativeMediaPaster adImpl;

        private ADNativeMediaPaster() {
        }

        private ADNativeMediaPaster load(Activity activity, ViewGroup container, boolean autoLoad, boolean autoPlay, int count, ADNativeMediaPasterListener listener) {
            this.adImpl = new MediaPaster(activity, container, autoLoad, autoPlay, count, listener);
            return this;
        }

        @Deprecated
        private ADNativeMediaPaster load(Activity activity, int width, int height, boolean autoLoad, boolean autoPlay, int count, ADNativeMediaPasterListener listener) {
            this.adImpl = new MediaPaster(activity, width, height, autoLoad, autoPlay, count, listener);
            return this;
        }

        public void loadAd() {
            if (adImpl != null) {
                adImpl.loadAd();
            }
        }

        /**
         * 设置是否可见
         ***/
        public void setVisible(boolean isVisible) {
            if (adImpl != null) {
                adImpl.setVisible(isVisible);
            }
        }

        /**
         * 销毁控件，释放资源
         ***/
        public void destroy() {
            if (adImpl != null) {
                adImpl.destroy();
            }
        }

        public void setVolumeOn(boolean on) {
            if (adImpl != null) {
                adImpl.setVolumeOn(on);
            }
        }

        public void onResume() {
            if (adImpl != null) {
                adImpl.onResume();
            }
        }

        public void onStop() {
            if (adImpl != null) {
                adImpl.onStop();
            }
        }

        public void onConfigurationChanged(Configuration newConfig) {
            if (adImpl != null) {
                adImpl.onConfigurationChanged(newConfig);
            }
        }

    }


    //******************************************** 激励 ********************************************//
    public class ADReward {
        /**
         * This is the reward video, with the fallback chain of ADSplash and a per-posId counter.
         * Only platforms 1 and 2 are built, so any other pick is reported as unsupported.
         */
        private Activity activity;
        private boolean preload = true;
        private int times = 1;
        private int platform;// 平台
        private int lastPlatform;// 上次平台
        private boolean firstLoad = true;
        private String posId = "GroupIndex";
        private ADRewardListener listener;
        private AReward adImpl;
        private ADRewardListener innerListener = new ADRewardListener() {
            @Override
            public void onError(ADError error) {
                if (!TsUtil.isValidActivity(activity)) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                if (-1 == platform) {// 没得切换了
                    if (listener != null) listener.onError(error);
                    return;
                }
                // 获取下一个广告平台
                int last = platform;

                try {
                    platform = nextPlatform(platform);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NSLog.e(TAG, "calculate reward next:", ex);
                    if (listener != null) listener.onError(error);
                    return;
                }

                if (isDebug()) {
                    NSLog.d(TAG, "reward exchange from " + last + " to " + platform);
                }

                if (lastPlatform == platform || -1 == platform) {
                    if (listener != null) listener.onError(error);
                    return;
                }

                try {
                    if (platform == 1) {// GDT
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildRewardSwitchMessage(last, platform));
                        }
                        adImpl = new RewardPlatform1(activity, preload, posId, this);
                        // The replacement is loaded explicitly here only when preload is false;
                        // with preload true, this method starts no load on it.
                        if (!preload) {
                            adImpl.loadAd();
                        }
                    } else if (platform == 2) {// CT
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildRewardSwitchMessage(last, platform));
                        }
                        adImpl = new TTRewardAd(activity, preload, posId, this);
                        if (!preload) {
                            adImpl.loadAd();
                        }
                    } else {
                        if (listener != null) listener.onError(error);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) listener.onError(error);
                }
            }

            @Override
            public void onSuccess() {// fetched data
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onClose() {
                if (listener != null) listener.onClose();
            }

            @Override
            public void onReward() {
                if (listener != null) listener.onReward();
            }
        };

        private ADReward() {
        }

        private ADReward load(Activity activity, boolean preload, String posId, ADRewardListener listener) {
            this.activity = activity;
            this.preload = preload;
            this.listener = listener;
            this.posId = posId;
            // With preload true, firstLoad starts false, so the first loadAd picks a platform
            // again and builds a new impl, advancing the counter a second time. With preload
            // false, the first loadAd starts the impl built here.
            this.firstLoad = preload ? false : true;
            this.platform = getRewardPlatform(activity);
            this.lastPlatform = platform;
            if (platform == 1) {// GDT
                adImpl = new RewardPlatform1(activity, preload, posId, innerListener);
            } else if (platform == 2) {// Ct
                adImpl = new TTRewardAd(activity, preload, posId, innerListener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        private int getRewardPlatform(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            times = prefs.getInt("ij_reward_times_" + posId, 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickRewardPlatform(times, posId);
            }
            NSLog.d(TAG, "reward.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_reward_times_" + posId, times).commit();
            return pValue;
        }

        private int nextPlatform(int current) {
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            if (cache == null) {
                return -1;
            }
            return cache.nextRewardPlatform(posId, current);
        }

        // 定制广告自定义方法扩展：
        private String buildRewardSwitchMessage(int from, int to) {
            StringBuilder buf = new StringBuilder();
            buf.append("无").append(TsUtil.platformName(from)).append("激励").append("->").append(TsUtil.platformName(to));
            return buf.toString();
        }

        public void loadAd() {
            loadAd(this.preload);
        }

        /**
         * The preload given here replaces the one from load and is used by every later fallback.
         */
        public void loadAd(boolean preload) {
            this.preload = preload;
            if (firstLoad) {
                firstLoad = false;
                if (adImpl != null) adImpl.loadAd(preload);
            } else {// 非首次加载
                try {
                    this.platform = getRewardPlatform(activity);
                    this.lastPlatform = platform;
                    if (platform == 1) {// GDT
                        adImpl = new RewardPlatform1(activity, preload, posId, innerListener);
                    } else if (platform == 2) {// Ct
                        adImpl = new TTRewardAd(activity, preload, posId, innerListener);
                    } else {
                        throw new Exception("不支持的平台[" + platform + "]");
                    }
                    // The rebuilt impl is loaded explicitly only without preload.
                    if (adImpl != null && !preload) {
                        adImpl.loadAd(preload);
                    }
                } catch (Exception ex) {
                    NSLog.e(TAG, "reward.loadAd", ex);
                    if (listener != null) listener.onError(new ADError(-1, ex.getMessage()));
                }
            }
        }

        /**
         * This returns false when no impl was built, for example for an unsupported platform.
         */
        public boolean showAd() {
            if (adImpl != null) {
                return adImpl.showAd();
            }
            return false;
        }

        /**
         * This returns null when no impl was built.
         */
        public Date getExpireTimestamp() {
            if (adImpl != null) {
                return adImpl.getExpireTimestamp();
            }
            return null;
        }
    }


    //******************************************** 网盟模板激励 ********************************************//
    public class ADRewardNative {
        /**
         * This is the template reward video. load always sets firstLoad true, so the first loadAd
         * starts the impl built in load. Every later call picks a new platform and loads it at
         * once. Only platforms 1 and 2 are supported.
         */
        private Activity activity;
        private int times = 1;
        private int platform;// 平台
        private int lastPlatform;// 上次平台
        private boolean firstLoad = true;
        private String posId = "GroupIndex";
        private ADRewardListener listener;
        private ARewardNative adImpl;
        private ADRewardListener innerListener = new ADRewardListener() {
            @Override
            public void onError(ADError error) {
                if (!TsUtil.isValidActivity(activity)) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                if (-1 == platform) {// 没得切换了
                    if (listener != null) listener.onError(error);
                    return;
                }
                // 获取下一个广告平台
                int last = platform;

                try {
                    platform = nextPlatform(platform);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NSLog.e(TAG, "calculate rewardnative next:", ex);
                    if (listener != null) listener.onError(error);
                    return;
                }

                if (isDebug()) {
                    NSLog.d(TAG, "rewardnative exchange from " + last + " to " + platform);
                }

                if (lastPlatform == platform || -1 == platform) {
                    if (listener != null) listener.onError(error);
                    return;
                }

                try {
                    if (platform == 1) {// GDT
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildRewardNativeSwitchMessage(last, platform));
                        }
                        adImpl = new RewardNativeAd(activity, posId, this);
                        // The replacement for a failed impl is loaded at once, since nothing else
                        // in this class calls loadAd on it.
                        adImpl.loadAd();
                    } else if (platform == 2) {// Ct
                        if (isDebug()) {
                            TsUtil.showToast(activity, buildRewardNativeSwitchMessage(last, platform));
                        }
                        adImpl = new TtRewardNativeAd(activity, posId, this);
                        adImpl.loadAd();
                    } else {
                        if (listener != null) listener.onError(error);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) listener.onError(error);
                }
            }

            @Override
            public void onSuccess() {// fetched data
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onClose() {
                if (listener != null) listener.onClose();
            }

            @Override
            public void onReward() {
                if (listener != null) listener.onReward();
            }
        };

        private ADRewardNative() {
        }

        private ADRewardNative load(Activity activity, String posId, ADRewardListener listener) {
            this.activity = activity;
            this.listener = listener;
            this.posId = posId;
            this.firstLoad = true;
            this.platform = getRewardNativePlatform();
            this.lastPlatform = platform;
            if (platform == 1) {// GDT
                adImpl = new RewardNativeAd(activity, posId, innerListener);
            } else if (platform == 2) {// Ct
                adImpl = new TtRewardNativeAd(activity, posId, innerListener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        private int getRewardNativePlatform() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // This counter is per posId, so each posId rotates platforms independently.
            times = prefs.getInt("ij_rewardnative_times_" + posId, 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickRewardNativePlatform(times, posId);
            }
            NSLog.d(TAG, "rewardnative.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_rewardnative_times_" + posId, times).commit();
            return pValue;
        }

        private int nextPlatform(int current) {
            if (cache == null) {
                cache = loadCacheConfig(activity);
            }
            if (cache == null) {
                return -1;
            }
            return cache.nextRewardNativePlatform(posId, current);
        }

        // 定制广告自定义方法扩展：
        private String buildRewardNativeSwitchMessage(int from, int to) {
            StringBuilder buf = new StringBuilder();
            buf.append("无").append(TsUtil.platformName(from)).append("视频").append("->").append(TsUtil.platformName(to));
            return buf.toString();
        }

        public void loadAd() {
            if (firstLoad) {
                firstLoad = false;
                if (adImpl != null) adImpl.loadAd();
            } else {// 非首次加载
                try {
                    this.platform = getRewardNativePlatform();
                    this.lastPlatform = platform;
                    if (platform == 1) {// GDT
                        adImpl = new RewardNativeAd(activity, posId, innerListener);
                    } else if (platform == 2) {// Ct
                        adImpl = new TtRewardNativeAd(activity, posId, innerListener);
                    } else {
                        throw new Exception("不支持的平台[" + platform + "]");
                    }
                    if (adImpl != null) adImpl.loadAd();
                } catch (Exception ex) {
                    NSLog.e(TAG, "rewardNative.loadAd", ex);
                    if (listener != null) listener.onError(new ADError(-1, ex.getMessage()));
                }
            }
        }

        public boolean showAd() {
            if (adImpl != null) {
                return adImpl.showAd();
            }
            return false;
        }

        public Date getExpireTimestamp() {
            if (adImpl != null) {
                return adImpl.getExpireTimestamp();
            }
            return null;
        }
    }


    //******************************************** banner ********************************************//

    public class ADBanner {
        /**
         * The banner makes a single platform pick per load, with no fallback chain. The caller's
         * listener is handed straight to the impl, so errors reach the caller directly. Only
         * platforms 1 and 2 are built.
         */
        private float nativeVersion = 1.0F;
        private String posId = "GroupIndex";
        private ABanner adImpl;

        private ADBanner() {
        }

        /**
         * An unsupported pick is reported through the listener. With a null listener, nothing is
         * reported and adImpl stays null, so every method on the banner does nothing.
         */
        private ADBanner load(Activity activity, ViewGroup container, boolean isAutoReload, String posId, ADListener listener) throws Exception {
            this.posId = posId;
            int platform = getBannerPlatform(activity);
            if (platform == 1) {
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2) {
                    adImpl = new NativeBannerAd(activity, container, isAutoReload, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, container, isAutoReload, posId, listener);
                }
            } else if (platform == 2) {// Ct
                adImpl = new TtBanner(activity, container, isAutoReload, posId, listener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        /**
         * 装载banner
         */
        private ADBanner load(Activity activity, int id, boolean isAutoReload, String posId, ADListener listener) throws Exception {
            this.posId = posId;
            int platform = getBannerPlatform(activity);
            if (platform == 1) {
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2) {
                    adImpl = new NativeBannerAd(activity, id, isAutoReload, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, id, isAutoReload, posId, listener);
                }
            } else if (platform == 2) {// Ct
                adImpl = new TtBanner(activity, id, isAutoReload, posId, listener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        private ADBanner load(Activity activity, BannerPosition pos, int duration, boolean showClose, String posId, ADListener listener) throws Exception {
            this.posId = posId;
            int platform = getBannerPlatform(activity);
            if (platform == 1) {
                nativeVersion = getBannerNativeVersion(activity);
                if (nativeVersion == 2) {
                    adImpl = new NativeBannerAd(activity, pos, duration, showClose, posId, listener);
                } else {
                    adImpl = new BannerAd(activity, pos, duration, showClose, posId, listener);
                }
            } else if (platform == 2) {// Ct
                adImpl = new TtBanner(activity, pos, duration, showClose, posId, listener);
            } else if (listener != null) {
                listener.onError(new ADError(-1, "不支持的平台[" + platform + "]"));
            }
            return this;
        }

        private int getBannerPlatform(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // This counter is shared by all banners because its key has no posId suffix.
            int times = prefs.getInt("ij_banner_times", 1);
            // Integer overflow
            if (times == Integer.MAX_VALUE) {
                times = 1;
            }

            int pValue = -1;// 初始值
            loadCacheIfEmpty(activity);
            if (cache != null && !cache.isEmpty()) {
                pValue = cache.pickBannerPlatform(times, posId);
            }
            NSLog.d(TAG, "banner.platform=" + pValue);
            times++;
            // distribute to next times value
            prefs.edit().putInt("ij_banner_times", times).commit();
            return pValue;
        }

        /**
         * 原生banner广告版本的获取
         ***/
        private float getBannerNativeVersion(Activity activity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            float nv = prefs.getFloat("GDTNATIVE_V", 1);
            NSLog.i(TAG, "banner native ver:" + nv);
            return nv;
        }

        public void setRefresh(int refresh) {
            if (adImpl != null) {
                adImpl.setRefresh(refresh);
            }
        }

        /**
         * 没用的参数
         *
         * @param show
         */
        @Deprecated
        public void setShowClose(boolean show) {
        }

        /**
         * 开始执行广告加载
         */
        public void loadAd() {
            if (adImpl != null) {
                adImpl.loadAd();
            }
        }

        /**
         * 移除
         */
        public void removeBanner() {
            if (adImpl != null) {
                adImpl.removeBanner();
            }
        }

        public void setVisible(boolean visible) {
            if (adImpl != null) {
                adImpl.setVisible(visible);
            }
        }

        public void setBackgroupColor(String backgroup) {
            if (adImpl != null) {
                adImpl.setBackgroupColor(backgroup);
            }
        }

        public void setTitleFontSize(float size) {
            if (adImpl != null) {
                adImpl.setTitleFontSize(size);
            }
        }

        public void setTitleColor(String color) {
            if (adImpl != null) {
                adImpl.setTitleColor(color);
            }
        }

        public void setSubtitleFontSize(float size) {
            if (adImpl != null) {
                adImpl.setSubtitleFontSize(size);
            }
        }

        public void setSubtitleColor(String color) {
            if (adImpl != null) {
                adImpl.setSubtitleColor(color);
            }
        }
    }

}
