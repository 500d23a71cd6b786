/*
 * Robolectric tests that run ADShow.init against a local ad API server started with its default
 * data, then check what init leaves behind. That includes default shared preferences, an encrypted
 * copy of the position list, TT and FAD SDK setup, and a device report posted back to the server.
 * Two tests wipe ADShow's static position cache by reflection, so lookups and platform picks have
 * to come from the encrypted preference copy. Another checks that the medium code is filled in
 * when it is left blank, and the last checks that a refused medium makes every ad entry point
 * return null with error -9999.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.calvoria.ij.h.util.EsUtil;
import com.calvoria.stub.api.AdApiServer;
import com.ij.f.d.ad.FADSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 初始化：ADShow.init 对接广告API服务（stand-in）
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowInitTest {
    private static AdApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started with the default data, with no extra media added.
        server = AdApiServer.start();
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initEnabledMediaCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The preference assertions follow with no waiting, so these values are written before
        // init returns; only the device report further down has to be awaited.
        ADShow.init("demo", context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("demo", prefs.getString("AD_MediumCode", ""));
        assertEquals("gdt-demo-app", prefs.getString("APPID", ""));
        assertEquals("tt-demo-app", prefs.getString("APPID2", ""));
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, prefs.getInt("AD_IsTotal", -1));
        assertFalse(ADShow.isRt(context));

        // 广告位配置加密缓存，可解密读回
        String cached = prefs.getString("gdt_tt_", "");
        assertFalse(cached.isEmpty());
        // A plain JSON dump would contain the field name PositionCode, so its absence shows the
        // value is not stored as readable JSON.
        assertFalse(cached.contains("PositionCode"));
        // The key is the GDT AppID followed by the decimal hashCode of the medium code; decrypting
        // with it must give a JSON array.
        JSONArray positions = new JSONArray(EsUtil.decrypt(cached, "gdt-demo-app" + "demo".hashCode()));
        // The default server data has 13 positions for the demo medium.
        assertEquals(13, positions.length());

        // 广告位：positionType 5 / 分组 GroupIndex / 平台；内存中的配置清掉，从加密缓存读回
        Field cache = ADShow.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // Passing null as the target works because the field is static; null empties the in-memory
        // positions.
        cache.set(null, null);
        ADShow ad = ADShow.getInstance();
        // Arguments are position type, group key and platform: type 5 on platform 1 gives gdt-5,
        // and type 8 on platform 2 gives tt-8.
        assertEquals("gdt-5", ad.getPOSID(context, 5, "GroupIndex", 1));
        assertEquals("tt-8", ad.getPOSID(context, 8, "GroupIndex", 2));
        // Platform 4 resolves to the FAD entries, for both the AppID and the slot code of position
        // type 2.
        assertEquals("fad-demo-app", ad.getAppId(context, 2, "GroupIndex", 4));
        assertEquals("fad-2", ad.getSlot(context, 2, "GroupIndex", 4).getCode());

        // TT与FAD SDK已初始化
        assertEquals("tt-demo-app", ttAppId());
        assertEquals("demo", FADSDK.getInstance().getFadConfig().getMediaCode());

        // 设备信息上报到服务器
        JSONObject device = new JSONObject(awaitReceived("Device", "demo"));
        assertEquals("demo", device.getString("MediumCode"));
        // Only the key is checked, because its value depends on the device environment.
        assertTrue(device.has("serial_no"));
    }

    @Test
    public void adsPickTheirPlatformFromTheStoredPositions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ADShow.init("demo", context);
        // 取广告位失败时内存中没有配置：平台从加密缓存中选
        Field cache = ADShow.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // The interstitial has to pick its platform and position from the decrypted preference
        // copy, since the static cache is null.
        ADShow.getInstance().addInterstitial(activity, false, new ADListener() {
            public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
            public void onSuccess() { events.add("success"); }
            public void onClose() { }
        });
        // Up to 100 rounds, stopping at the first event; each round advances the looper 200 ms and
        // sleeps 20 ms of real time so network threads can deliver.
        for (int i = 0; i < 100 && events.isEmpty(); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals("[success]", events.toString());
    }

    @Test
    public void initReadsMediaCodeFromAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the static code makes init(context) find it itself instead of reusing a value
        // left by an earlier test.
        ADShow.MediumCode = "";
        // The server is shared by all tests in the class, so earlier V2_Medium queries are counted
        // and the new query is expected at index asked.
        int asked = server.received("V2_Medium").size();
        ADShow.init(context);

        assertEquals("demo", ADShow.MediumCode);
        List<String> queries = server.received("V2_Medium");
        assertTrue(queries.size() > asked);
        // The request sends the medium code as the first query parameter.
        assertTrue(queries.get(asked).startsWith("MediumCode=demo&"));
        assertEquals("gdt-demo-app", PreferenceManager.getDefaultSharedPreferences(context).getString("APPID", ""));
    }

    @Test
    public void notEnabledMediaCodeRefusesEveryAd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ADShow.init("off", context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Neither key is written for this medium, so init stores no AppID and no position list.
        assertFalse(prefs.contains("APPID"));
        assertFalse(prefs.contains("gdt_tt_"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        final List<ADError> errors = new ArrayList<>();
        ADListener listener = new ADListener() {
            public void onError(ADError error) { errors.add(error); }
            public void onSuccess() { }
            public void onClose() { }
        };
        ADRewardListener rewardListener = new ADRewardListener() {
            public void onError(ADError error) { errors.add(error); }
            public void onSuccess() { }
            public void onClose() { }
            public void onReward() { }
        };
        ADSplashListener splashListener = new ADSplashListener() {
            public void onError(ADError error) { errors.add(error); }
            public void onSuccess() { }
            public void onDismissed() { }
            public void onTick(long millisUntilFinished) { }
            public void onClicked() { }
        };
        ADNativeCustomListener customListener = new ADNativeCustomListener() {
            public void onError(ADError error) { errors.add(error); }
            public void onSuccess() { }
            public void onClose(int index, View view) { }
        };

        ADShow ad = ADShow.getInstance();
        // No looper idling happens before the count below, so each refused call reports its error
        // synchronously as well as returning null.
        assertNull(ad.addBanner(activity, container, true, listener));
        assertNull(ad.addBanner(activity, BannerPosition.TOP, 30, true, listener));
        assertNull(ad.addInterstitial(activity, false, listener));
        assertNull(ad.addSplash(activity, container, null, 3000, splashListener));
        assertNull(ad.addNativeCustom(activity, 300, 200, container, false, true, 1, "GroupIndex", customListener));
        assertNull(ad.adNativeCustom(activity, 300, 200, 0, 0, false, true, 1, "GroupIndex", customListener));
        assertNull(ad.addRewardVideo(activity, rewardListener));
        assertNull(ad.adPreVideo(activity, rewardListener));

        // Eight calls and eight errors, so each entry point reports exactly once.
        assertEquals(8, errors.size());
        for (ADError error : errors) {
            assertEquals(-9999, error.getErrorCode());
        }
    }

    // TT SDK stand-in 收到的 appId
    private static String ttAppId() throws Exception {
        // Loaded by name and read through reflection on its static config field, so this helper
        // follows that class's field names config and appId.
        Class<?> sdk = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
        Field configField = sdk.getDeclaredField("config");
        configField.setAccessible(true);
        Object config = configField.get(null);
        Field appIdField = config.getClass().getDeclaredField("appId");
        appIdField.setAccessible(true);
        return (String) appIdField.get(config);
    }

    // 异步上报：等服务器收到含 text 的内容
    private static String awaitReceived(String path, String text) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 seconds, before the AssertionError.
        for (int i = 0; i < 100; i++) {
            // All bodies received on the path are scanned again each round, since the list can
            // grow between rounds.
            for (String body : server.received(path)) {
                if (body.contains(text)) {
                    return body;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(path + " not received: " + text);
    }
}
