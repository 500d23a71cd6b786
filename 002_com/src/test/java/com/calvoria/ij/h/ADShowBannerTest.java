/*
 * Robolectric tests that put banner ads into an Activity through ADShow.addBanner and the two
 * banner controller classes. They check the views placed in the container and the events the
 * shared listener records. A local ad API server is started once per class from the demo data plus
 * an extra medium, and its URL reaches the code under test through the adshow.api.url system
 * property, so that property must be set before any ADShow.init call. Each test calls init itself,
 * then idles the main looper so the asynchronous load finishes before events and the view tree are
 * asserted.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.view.AdNativeBanner;
import com.calvoria.ij.interstitial.BannerAdController;
import com.calvoria.ij.interstitial.BannerAdController2;
import com.calvoria.stub.api.AdApiServer;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * banner：ADShow.addBanner 经 AdPlatformSelector 到 GDT/TT 的 banner 类与 stand-in SDK，再回到 ADListener
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowBannerTest {
    /**
     * Shared by every test in the class; it is started in startServer and stopped in stopServer.
     */
    private static AdApiServer server;

    private Activity activity;
    /**
     * Keeps callbacks in arrival order so a whole sequence can be compared as one string, e.g.
     * "[success, success]". JUnit builds a new instance for each test method, so each test starts
     * with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records errors with their code, so an unexpected failure shows up directly in the compared
     * text instead of being lost.
     */
    private final ADListener listener = new ADListener() {
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onClose() { events.add("close"); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // demo 的数据，另加 "nonative"：媒体与 GDT 原生自渲染位都没有 AppID，原生自渲染答无广告
        JSONObject data = new JSONObject(AdApiServer.data());
        // media is taken from the same parsed tree, so the put below changes data itself before it
        // is serialised for the server.
        JSONObject media = data.getJSONObject("media");
        JSONArray positions = new JSONArray();
        // Each position has a single GroupIndex entry on platform 1, so the weighted pick has
        // nothing else to choose and requests for this medium always go to GDT.
        positions.put(new JSONObject("{\"PositionType\": 10, \"Data\": {\"GroupIndex\": [{\"Platform\": 1, \"AppID\": \"\", \"PositionCode\": \"gdt-10\", \"Weight\": 1, \"Order\": 1, \"ShowClose\": 0}]}}"));
        // Position type 0 keeps its AppID, and its code gdt-0 is the title the fallback banner
        // shows in gdtNativeNoAdFallsBackToBanner.
        positions.put(new JSONObject("{\"PositionType\": 0, \"Data\": {\"GroupIndex\": [{\"Platform\": 1, \"AppID\": \"gdt-nonative\", \"PositionCode\": \"gdt-0\", \"Weight\": 1, \"Order\": 1, \"ShowClose\": 0}]}}"));
        media.put("nonative", new JSONObject().put("Enabled", true).put("AppID", "").put("AppID1", "").put("IsTotal", 0).put("Positions", positions));
        server = AdApiServer.start(data.toString());
        // Set in @BeforeClass so it is in place before any test calls ADShow.init.
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A new fully created Activity per test, so containers added by one test do not stay in
        // the next one's content frame.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gdtBannerEveryForm() throws Exception {
        ADShow.init("demo", activity);
        ADShow ad = ADShow.getInstance();

        // 容器形式：第1次 → GDT(权重 GDT 50 / TT 30)，原生自渲染 gdt-10
        FrameLayout container = container(0);
        ADShow.ADBanner banner = ad.addBanner(activity, container, true, listener);
        // Loading is finished through the main looper; without idling here the event list would
        // still be empty.
        shadowOf(getMainLooper()).idle();
        assertEquals("[success]", events.toString());
        // With the default native version the container's first child is an AdNativeBanner, and
        // its title carries the position code and item index 0.
        AdNativeBanner view = (AdNativeBanner) container.getChildAt(0);
        assertEquals("GDT ad gdt-10 #0", view.titleView.getText().toString());

        // The style setters act on the banner already shown, as the assertions below run with no
        // looper idling in between.
        banner.setTitleColor("#ff0000");
        banner.setTitleFontSize(20);
        banner.setSubtitleColor("#00ff00");
        banner.setSubtitleFontSize(11);
        banner.setBackgroupColor("#112233");
        banner.setShowClose(false);
        banner.setRefresh(60);
        assertEquals(Color.RED, view.titleView.getCurrentTextColor());
        // getTextSize returns pixels, so dividing by scaledDensity gives back the sp value, 20
        // here; the 0.01 tolerance absorbs float rounding.
        assertEquals(20f, view.titleView.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(Color.GREEN, view.descView.getCurrentTextColor());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) view.getBackground()).getColor());

        // setVisible changes the container passed to addBanner, and false maps to GONE rather than
        // INVISIBLE.
        banner.setVisible(false);
        assertEquals(View.GONE, container.getVisibility());
        banner.setVisible(true);
        assertEquals(View.VISIBLE, container.getVisibility());

        // Reloading the same banner sends one more success, which is appended to the first.
        banner.loadAd();
        shadowOf(getMainLooper()).idle();
        assertEquals("[success, success]", events.toString());
        banner.removeBanner();
        assertEquals(0, container.getChildCount());

        // id 形式：第2次 → GDT，原生版本2 → NativeBannerAd (NativeUnifiedAD)
        events.clear();
        // The native version is stored for the context and read on the next addBanner, so it has
        // to be set before that call.
        ADShow.setNativeVersion(activity, 2);
        // This form finds the container by id, so container(42) gives the new view that id before
        // adding it.
        ad.addBanner(activity, container(42).getId(), true, listener);
        shadowOf(getMainLooper()).idle();
        assertEquals("[success]", events.toString());
        // With native version 2 the child is a NativeAdContainer instead of an AdNativeBanner.
        assertTrue(((ViewGroup) activity.findViewById(42)).getChildAt(0) instanceof NativeAdContainer);

        // 位置形式：第3次 → GDT，窗口底部的容器
        events.clear();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The count taken before the call tells the new position-form container apart from the
        // containers this test already added.
        int before = content.getChildCount();
        ad.addBanner(activity, BannerPosition.BOTTOM, 0, true, listener);
        shadowOf(getMainLooper()).idle();
        assertEquals("[success]", events.toString());
        assertEquals(before + 1, content.getChildCount());
        // The container the call creates is appended to the content frame, so it sits at index
        // before.
        ViewGroup window = (ViewGroup) content.getChildAt(before);
        assertTrue(window.getChildAt(0) instanceof NativeAdContainer);
    }

    @Test
    public void ttBanner() throws Exception {
        ADShow.init("demo", activity);
        // 第51次 → TT(权重 GDT 1..50, TT 51..80)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ij_banner_times", 51).commit();
        FrameLayout container = container(0);
        // This overload names the group key explicitly; "GroupIndex" is the key used under each
        // position's Data in the server data.
        ADShow.ADBanner banner = ADShow.getInstance().addBanner(activity, container, true, "GroupIndex", listener);
        shadowOf(getMainLooper()).idle();
        assertEquals("[success]", events.toString());
        AdNativeBanner view = (AdNativeBanner) container.getChildAt(0);
        // Only containment is checked, since the assertion requires just the position code tt-10
        // in the title.
        assertTrue(view.titleView.getText().toString().contains("tt-10"));

        banner.setTitleColor("#0000ff");
        assertEquals(Color.BLUE, view.titleView.getCurrentTextColor());
        banner.setVisible(false);
        assertEquals(View.GONE, container.getVisibility());
        banner.removeBanner();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void gdtBannerControllers() throws Exception {
        // ADShow 不创建这两个类(只建 BannerAd/NativeBannerAd)，按 ADShow 的广告位配置直接使用
        ADShow.init("demo", activity);
        FrameLayout container = container(0);
        // The controller starts loading in its constructor, so no reference to it has to be kept.
        new BannerAdController(activity, container, true, "GroupIndex", listener);
        shadowOf(getMainLooper()).idle();
        assertEquals("[success]", events.toString());
        assertEquals("GDT ad gdt-10 #0", ((AdNativeBanner) container.getChildAt(0)).titleView.getText().toString());

        FrameLayout container2 = container(0);
        // Hiding right after construction, before the looper runs, still lets the load finish and
        // report success.
        new BannerAdController2(activity, container2, true, "GroupIndex", listener).setVisible(false);
        shadowOf(getMainLooper()).idle();
        // Both controllers report to the same listener, so the second success is appended to the
        // first.
        assertEquals("[success, success]", events.toString());
        assertTrue(container2.getChildAt(0) instanceof NativeAdContainer);
        assertEquals(View.GONE, container2.getVisibility());
    }

    @Test
    public void gdtNativeNoAdFallsBackToBanner() throws Exception {
        ADShow.init("nonative", activity);
        FrameLayout container = container(0);
        ADShow.getInstance().addBanner(activity, container, true, listener);
        // idleFor advances the looper clock by 200 ms, so tasks posted with a delay up to then
        // also run, which plain idle would not do.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("[success]", events.toString());
        // When native self-render has no ad, a UnifiedBannerView is placed instead, and its first
        // TextView shows position type 0's code gdt-0.
        UnifiedBannerView view = (UnifiedBannerView) container.getChildAt(0);
        assertEquals("GDT ad gdt-0 #0", ((TextView) view.getChildAt(0)).getText().toString());
    }

    // 加到 Activity 的 banner 容器，高 50px
    private FrameLayout container(int id) {
        FrameLayout container = new FrameLayout(activity);
        // An id of 0 leaves the view without an id; only the id form of addBanner needs one.
        if (id != 0) {
            container.setId(id);
        }
        // addContentView appends the container to the Activity's content frame, full width and 50
        // px high.
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        return container;
    }
}
