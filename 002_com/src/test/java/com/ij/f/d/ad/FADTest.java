/*
 * Tests FADSDK's native and splash loaders against a fresh ad API server for each test; the server
 * is started in setUp and stopped in tearDown, which also clears adshow.api.url. The listeners
 * from nativeListener and splashListener append event strings to events and loaded ads to ads.
 * await polls a condition while running main-looper messages, because replies arrive on HTTP
 * threads. The request bodies the server received are read back to check what the SDK sent, and
 * totals reduces the Total reports to position:type strings. A separate test checks that
 * FADFileProvider serves a cache file through a content URI.
 */
package com.ij.f.d.ad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calvoria.stub.api.AdApiServer;
import com.ij.ad.data.FADSplashProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FAD (job 18): FADSDK.init, FADNative / FADSplash 从广告API服务(stand-in)加载广告并上报
 */
@RunWith(RobolectricTestRunner.class)
public class FADTest {
    private AdApiServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * Ads delivered through onADLoaded, in arrival order.
     */
    private final List<FADNativeDataRef> ads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AdApiServer.start();
        System.setProperty("adshow.api.url", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts initialised for media demo; a test may call init again with another
        // code.
        init("demo");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps this server's URL out of later tests.
        System.clearProperty("adshow.api.url");
    }

    // 与 ADShow.initFadSdk 一样初始化
    private void init(String mediaCode) {
        // The configuration uses an empty appId, a fixed serialNo and debug on.
        FADSDK.init(activity.getApplicationContext(), new FADConfig.Builder(activity.getApplicationContext())
                .appId("").debug(true).mediaCode(mediaCode).serialNo("sn-1").build());
    }

    @Test
    public void nativeAndSplashLoadFromServerAndReport() throws Exception {
        FADNative fadNative = new FADNative(activity, "fad-demo-app", "fad-5", nativeListener());
        fadNative.loadAd(1);
        await(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
        FADNativeDataRef ad = ads.get(0);
        assertEquals("fad-ad-native-1", ad.getCode());
        assertEquals("Demo native", ad.getTitle());
        assertEquals(server.baseUrl() + "img/native1.png", ad.getImgUrl());
        assertEquals(1, ad.getActionType());
        // The first Ad request body must carry the media code, the position code and the app's
        // package name.
        JSONObject request = new JSONObject(server.received("Ad").get(0));
        assertEquals("demo", request.getString("MediumCode"));
        assertEquals("fad-5", request.getString("PositionCode"));
        assertEquals(activity.getPackageName(), request.getString("PackageName"));

        events.clear();
        TextView skip = new TextView(activity);
        skip.setText("跳过");
        // The skip view is passed in, and FADSplash writes the countdown into it, starting at 5.
        FADSplash splash = new FADSplash(activity, skip, "fad-demo-app", "fad-2", splashListener());
        splash.loadAd();
        await(() -> !events.isEmpty());
        // getView hands the view over only once: the second call returns null.
        View view = splash.getView();
        assertNotNull(view);
        assertNull(splash.getView());
        assertEquals("跳过 5", skip.getText().toString());
        ((FADSplashProxy.SplashView) view).imageView.performClick();
        // Clicking the splash image must open the ad's link as the data of the next started
        // activity.
        assertEquals("https://www.example.com/splash1",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // Six seconds of looper time run out the countdown, so timeOver follows clicked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[loaded, show, clicked, timeOver]", events.toString());
        // 上报: 请求0 / 成功1 / 展示3 / 点击4, 各位置
        await(() -> totals().size() >= 6);
        List<String> totals = totals();
        Collections.sort(totals);
        assertEquals("[fad-2:0, fad-2:1, fad-2:3, fad-2:4, fad-5:0, fad-5:1]", totals.toString());
    }

    @Test
    public void noAdReachesListenerAsFADErrorAndIsReported() throws Exception {
        // An unknown position reaches onADError, not onNoAD, with code 5004 and a message naming
        // the position.
        new FADNative(activity, "fad-demo-app", "fad-404", nativeListener()).loadAd(1);
        await(() -> !events.isEmpty());
        assertEquals("[error:5004,no ad for fad-404]", events.toString());

        events.clear();
        // Re-initialising with media off makes fad-2, which served an ad under demo, fail with
        // 5004 too; the failure message must also show up in a Total report.
        init("off");
        new FADSplash(activity, null, "fad-demo-app", "fad-2", splashListener()).loadAd();
        await(() -> !events.isEmpty());
        assertEquals("[error:5004,no ad for fad-2]", events.toString());
        await(() -> server.received("Total").toString().contains("no ad for fad-2"));
    }

    @Test
    public void emptyPositionAndUnreachableServerGiveErrors() throws Exception {
        // A blank position is refused with code -1 before any request, so no await is needed.
        new FADNative(activity, "fad-demo-app", " ", nativeListener()).loadAd(1);
        assertEquals("[error:-1,pos id is null]", events.toString());

        events.clear();
        // With the server stopped, the splash load fails with code -1.
        server.stop();
        new FADSplash(activity, null, "fad-demo-app", "fad-2", splashListener()).loadAd();
        await(() -> !events.isEmpty());
        assertEquals("[error:-1,load splash fad failure]", events.toString());
    }

    @Test
    public void reloadCancelsThePendingRequest() throws Exception {
        FADNative fadNative = new FADNative(activity, "fad-demo-app", "fad-5", nativeListener());
        fadNative.loadAd(1);
        fadNative.loadAd(1);
        // Two loads in a row send two requests, yet only one loaded event may reach the listener.
        await(() -> server.received("Ad").size() == 2 && !events.isEmpty());
        // The extra sleep and idle give a second result time to show up before the final check.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void fileProviderHandsTheFileToTheInstaller() throws Exception {
        Context context = activity.getApplicationContext();
        // The file name contains a space, and the Uri's path must still equal the absolute file
        // path.
        File file = new File(context.getCacheDir(), "my app.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("APK".getBytes("UTF-8"));
        }
        // The authority is the package name followed by .FADFileProvider.
        Uri uri = FADFileProvider.getUriForFile(context, context.getPackageName() + ".FADFileProvider", file);
        assertEquals("content", uri.getScheme());
        assertEquals(file.getAbsolutePath(), uri.getPath());
        // An .apk file must resolve to the Android package archive MIME type.
        assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reads back through the resolver; a single read must return exactly the three bytes
            // that were written.
            byte[] bytes = new byte[8];
            assertEquals("APK", new String(bytes, 0, in.read(bytes), "UTF-8"));
        }
    }

    /**
     * Loaded ads go into ads, while no-ad and error callbacks add their codes, and for errors also
     * the message, to events.
     */
    private FADNativeListener nativeListener() {
        return new FADNativeListener() {
            @Override
            public void onADLoaded(List<FADNativeDataRef> list) {
                ads.addAll(list);
                events.add("loaded");
            }

            @Override
            public void onNoAD(FADError error) {
                events.add("noAD:" + error.getErrorCode());
            }

            @Override
            public void onADError(FADNativeDataRef ref, FADError error) {
                events.add("error:" + error.getErrorCode() + "," + error.getErrorMsg());
            }
        };
    }

    /**
     * Each splash callback adds its own short event name; an error carries its code and message.
     */
    private FADSplashLisener splashListener() {
        return new FADSplashLisener() {
            public void onADLoaded() { events.add("loaded"); }
            public void onAdShow() { events.add("show"); }
            public void onAdTimeOver() { events.add("timeOver"); }
            public void onAdSkip() { events.add("skip"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onADError(FADError error) {
                events.add("error:" + error.getErrorCode() + "," + error.getErrorMsg());
            }
        };
    }

    // 服务收到的上报: 位置:类型
    private List<String> totals() throws Exception {
        // Parses each Total body received so far; for example, a body with PositionCode fad-2 and
        // TotalType 3 yields fad-2:3.
        List<String> list = new ArrayList<>();
        for (String body : server.received("Total")) {
            JSONObject total = new JSONObject(body);
            list.add(total.getString("PositionCode") + ":" + total.getInt("TotalType"));
        }
        return list;
    }

    // 等待HTTP线程, 期间执行主线程消息
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of real time; each round runs queued main-thread messages and then
        // sleeps 20 ms so the HTTP threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
