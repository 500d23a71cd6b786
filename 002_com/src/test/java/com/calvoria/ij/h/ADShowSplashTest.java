/*
 * Runs ADShow's splash flow under Robolectric against a local ad API server whose media data,
 * built in startServer, steers platform choice to GDT, TT or FAD, or makes every platform fail. A
 * test calls start to initialise ADShow with a media code and build an activity holding an ad
 * container and a skip TextView. It then calls addSplash, and await drives the main looper until
 * the shared listener has recorded the expected event string. Two SplashActivity subclasses check
 * that the activity-based splash ends by calling gotoActivity with the right error flag. The
 * server and the adshow.api.url property are shared by every test in the class.
 */
package com.calvoria.ij.h;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.splash.SplashActivity;
import com.calvoria.ij.h.splash.SplashNotStretchActivity;
import com.calvoria.stub.api.AdApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 开屏：ADShow.addSplash 经平台选择到 GDT / TT / FAD，回到调用方的 listener 与容器；SplashActivity 的子类展示后跳转
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowSplashTest {
    /**
     * Started once for the whole class; its base URL is set as the adshow.api.url system property
     * before any test runs.
     */
    private static AdApiServer server;

    /**
     * Each media entry holds a Positions array that maps a position type to a GroupIndex list of
     * slots, and weight and order are passed as given. For example, fallback lists a GDT slot with
     * weight 100 and order 1 ahead of a TT slot with weight 0 and order 2.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // 每个媒体只配开屏位(2)：demo=GDT，fad=FAD；native=另配原生开屏位(9) GDT 1..50 / TT 51..100；
        // fallback=GDT(无AppID，无广告)->TT；none=GDT(无AppID)->FAD(无此广告位的广告)
        JSONObject media = new JSONObject()
                .put("demo", media("gdt-demo-app", slot(1, "gdt-demo-app", "gdt-2", 100, 1)))
                .put("native", media("gdt-demo-app", slot(1, "gdt-demo-app", "gdt-2", 100, 1)))
                .put("fad", media("gdt-demo-app", slot(4, "fad-demo-app", "fad-2", 100, 1)))
                .put("fallback", media("", slot(1, "", "gdt-2", 100, 1), slot(2, "tt-demo-app", "tt-2", 0, 2)))
                .put("none", media("", slot(1, "", "gdt-2", 100, 1), slot(4, "fad-demo-app", "fad-none", 0, 2)));
        // Reuses the ads section of the server's default data, so only the media section differs
        // from the defaults.
        JSONObject ads = new JSONObject(AdApiServer.data()).getJSONObject("ads");
        // Adds a second position, type 9, to the native media only, splitting weight 50/50 between
        // a GDT slot and a TT slot; nativeSplashesShowAndCountDown picks between them by
        // presetting ij_splash_times.
        media.getJSONObject("native").getJSONArray("Positions").put(new JSONObject().put("PositionType", 9).put("Data", new JSONObject()
                .put("GroupIndex", new JSONArray().put(slot(1, "gdt-demo-app", "gdt-9", 50, 1)).put(slot(2, "tt-demo-app", "tt-9", 50, 2)))));
        // The server is started with the combined media and ads JSON as its data.
        server = AdApiServer.start(new JSONObject().put("media", media).put("ads", ads).toString());
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Stops the shared server after the last test of the class.
        server.stop();
    }

    /**
     * Callback results as plain strings in arrival order, such as "tick 3000" or "error " followed
     * by the code; await and the assertions match these exact strings.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A single listener serves every test, and each callback only appends its string to events.
     */
    private final ADSplashListener listener = new ADSplashListener() {
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onDismissed() { events.add("dismissed"); }
        public void onTick(long millisUntilFinished) { events.add("tick " + millisUntilFinished); }
        public void onClicked() { events.add("clicked"); }
    };
    /**
     * Set by start: the activity's root FrameLayout holds the ad container and the skip TextView
     * as siblings.
     */
    private Activity activity;
    private FrameLayout container;
    private TextView skip;

    @Before
    public void grantPermissions() {
        // Grants these three permissions on the shadow application before each test, so the splash
        // code runs with them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Must run before addSplash: it initialises ADShow for the given media code and creates the
     * activity, container and skip view that the tests pass in.
     */
    private void start(String mediaCode) {
        Context context = RuntimeEnvironment.getApplication();
        ADShow.init(mediaCode, context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        skip = new TextView(activity);
        // Starting the text as "skip" lets countdown updates be read as "skip 5", "skip 4" and so
        // on.
        skip.setText("skip");
        FrameLayout root = new FrameLayout(activity);
        root.addView(container);
        root.addView(skip);
        activity.setContentView(root);
    }

    @Test
    public void gdtSplashShowsTicksAndDismisses() throws Exception {
        start("demo");
        // demo has one GDT splash slot, so passing 3000 here leads to a first tick of 3000 and the
        // ad text "GDT ad gdt-2" in the container.
        ADShow.getInstance().addSplash(activity, container, skip, 3000, listener);
        await("tick 3000");
        // success must be the first event, arriving before any tick.
        assertEquals("success", events.get(0));
        assertNotNull(findText(container, "GDT ad gdt-2"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Waits for the countdown to finish by itself; "tick 1000" must have been recorded on the
        // way.
        await("dismissed");
        assertTrue(events.contains("tick 1000"));

        // 模板版本2：GdtUnifiedSplashLoader，点跳过即结束
        events.clear();
        // The version set here is put back to 1 at the end of the test.
        ADShow.setNativeVersion(activity, 2);
        // This overload takes an extra false flag; a click on skip then ends the splash at once
        // instead of waiting out the countdown.
        ADShow.getInstance().addSplash(activity, container, skip, 3000, false, listener);
        await("tick 3000");
        assertNotNull(findText(container, "GDT ad gdt-2"));
        skip.performClick();
        await("dismissed");
        ADShow.setNativeVersion(activity, 1);
    }

    @Test
    public void nativeSplashesShowAndCountDown() throws Exception {
        // Each run sets the native version and the splash counter, then expects one child in the
        // container and a countdown on skip from 5 down to 1. For example, {1, 51} puts the
        // counter in the TT range 51..100 of the type 9 position.
        start("native");
        // {模板版本, 第几次取开屏平台}：GDT 原生 / GDT 原生2.0 / TT 原生
        for (int[] run : new int[][]{{1, 1}, {2, 1}, {1, 51}}) {
            events.clear();
            // Clearing the container and the skip text keeps each run's assertions to its own ad.
            container.removeAllViews();
            skip.setText("skip");
            ADShow.setNativeVersion(activity, run[0]);
            // commit writes synchronously, so the counter is stored before addSplash runs.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ij_splash_times", run[1]).commit();
            // The value passed here is 0, unlike the 3000 in the GDT test, yet the skip text still
            // counts down from 5.
            ADShow.getInstance().addSplash(activity, container, skip, 0, listener);
            await("success");
            assertEquals(1, container.getChildCount());
            assertEquals("skip 5", skip.getText().toString());
            await("dismissed");
            assertEquals("skip 1", skip.getText().toString());
        }
        ADShow.setNativeVersion(activity, 1);
    }

    @Test
    public void fadSplashShowsCountsDownAndSkips() throws Exception {
        start("fad");
        // The fad media routes to a single FAD slot, and the extra false flag lets a click on skip
        // end the splash.
        ADShow.getInstance().addSplash(activity, container, skip, 0, false, listener);
        await("success");
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, skip.getVisibility());
        // One second of looper time moves the countdown from 5 to 4; the click that follows ends
        // the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("skip 4", skip.getText().toString());
        skip.performClick();
        await("dismissed");
    }

    @Test
    public void noGdtAdFallsBackToTt() throws Exception {
        start("fallback");
        // The first fallback slot is GDT with an empty AppID, so the flow must go on to the TT
        // slot.
        ADShow.getInstance().addSplash(activity, container, skip, 0, listener);
        await("success");
        // Error 4001 must not have reached the listener on the way to the TT ad.
        assertFalse(events.toString(), events.contains("error 4001"));
        assertNotNull(findText(container, "TT ad tt-2"));
        await("dismissed");
    }

    @Test
    public void splashActivitySubclassShowsTicksAndMovesOn() throws Exception {
        // The subclass fetches and shows an ad on its own once set up, so nothing is called here;
        // the loop only drives it.
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();
        View window = splash.getWindow().getDecorView();
        boolean shown = false, ticked = false;
        // Advances the main looper in 500 ms steps, at most 100 times, until the activity is
        // finishing.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The flags are ORed, so a view seen at any step counts even if it is gone by the end.
            shown |= findText(window, "GDT ad gdt-2") != null;
            ticked |= findText(window, "点击跳过 2") != null;
        }
        assertTrue(shown);
        assertTrue(ticked);
        assertTrue(splash.isFinishing());
        // gotoActivity must have been called with false; a null wasError would mean it never ran.
        assertEquals(Boolean.FALSE, splash.wasError);
        // The next started activity is the plain Activity launched from gotoActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashNotStretchActivitySubclassMovesOnWhenEveryPlatformFails() throws Exception {
        // ADShow is re-initialised right after setup with the none media, in which every platform
        // fails.
        AppSplashNotStretch splash = Robolectric.buildActivity(AppSplashNotStretch.class).setup().get();
        // onCreate 以 assets 的 demo 初始化；拉取广告前(500ms)换成各平台都无广告的媒体
        ADShow.init("none", splash);
        // The short real sleep lets HTTP replies arrive between looper steps.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(splash.isFinishing());
        // With every platform failing, gotoActivity receives true.
        assertEquals(Boolean.TRUE, splash.wasError);
    }

    // 应用的开屏页：结束后进入下一页
    public static class AppSplash extends SplashActivity {
        /**
         * Null until gotoActivity runs, which separates "not called yet" from false.
         */
        Boolean wasError;
        protected boolean showLogo() { return false; }
        protected Drawable getLogoDrawable() { return null; }
        protected Drawable getSplashDrawable() { return new ColorDrawable(0xff00ff00); }
        protected int getBackgroundColor() { return 0xffffffff; }
        /**
         * Records the flag, starts the next page and finishes, which ends the polling loop in the
         * test.
         */
        protected void gotoActivity(boolean isError) {
            wasError = isError;
            startActivity(new Intent(this, Activity.class));
            finish();
        }
    }

    /**
     * The not-stretch variant shows a logo and has no splash drawable; its gotoActivity only
     * records the flag and finishes.
     */
    public static class AppSplashNotStretch extends SplashNotStretchActivity {
        Boolean wasError;
        protected boolean showLogo() { return true; }
        protected Drawable getLogoDrawable() { return new ColorDrawable(0xff0000ff); }
        protected Drawable getSplashDrawable() { return null; }
        protected int getBackgroundColor() { return 0xffffffff; }
        protected void gotoActivity(boolean isError) {
            wasError = isError;
            finish();
        }
    }

    // 驱动主线程，等 listener 收到事件（FAD 走 HTTP 线程）
    private void await(String event) throws InterruptedException {
        // Up to 200 rounds, each advancing the main looper by 100 ms and sleeping 10 ms for
        // background threads; if the event never arrives, the assertion fails with the whole event
        // list as its message.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains(event));
    }

    /**
     * Builds one media entry with a single position of type 2 whose GroupIndex lists the given
     * slots; every media gets the same AppID1 and IsTotal 0.
     */
    private static JSONObject media(String appId, JSONObject... slots) throws Exception {
        JSONArray positions = new JSONArray().put(new JSONObject().put("PositionType", 2)
                .put("Data", new JSONObject().put("GroupIndex", new JSONArray(java.util.Arrays.asList(slots)))));
        return new JSONObject().put("Enabled", true).put("AppID", appId).put("AppID1", "tt-demo-app")
                .put("IsTotal", 0).put("Positions", positions);
    }

    /**
     * Builds one slot entry; ShowClose is always 1 and Orientation always -1.
     */
    private static JSONObject slot(int platform, String appId, String code, int weight, int order) throws Exception {
        return new JSONObject().put("Platform", platform).put("AppID", appId).put("PositionCode", code)
                .put("Weight", weight).put("Order", order).put("ShowClose", 1).put("Orientation", -1);
    }

    /**
     * Depth-first search for the first TextView whose text starts with the given prefix, so "GDT
     * ad gdt-2" also matches longer texts; returns null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
