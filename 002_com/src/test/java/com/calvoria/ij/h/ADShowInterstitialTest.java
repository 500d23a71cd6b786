/*
 * Drives ADShow interstitials end to end under Robolectric, against a stub ad API server that is
 * started once for the class. Each test stores a pick count, builds an Activity and requests an
 * interstitial, then pumps the main looper until the shared listener records success. It then
 * searches the newest dialog's view tree for the text that the chosen platform's ad renders. The
 * event list is per-test state that await reads, so tests that load twice clear it between loads
 * to make the second wait see a fresh event.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.ij.interstitial.InterstitialAdLoader;
import com.calvoria.ij.interstitial.InterstitialAdLoader2;
import com.calvoria.stub.api.AdApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 插屏：ADShow.addInterstitial 经平台选择到 GDT / TT / FAD，再回到调用方的 listener 与弹窗
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowInterstitialTest {
    /**
     * Shared by every test; it is started before and stopped after the whole class, and serves the
     * extra media entries added below.
     */
    private static AdApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 数据同 adapi.json，另加媒体 "nogdt"：没有 GDT 的 AppID，GDT 的 SDK 答无广告
        JSONObject data = new JSONObject(AdApiServer.data());
        // The media is deep-copied through its JSON text, so blanking the AppIDs below leaves
        // "demo" untouched for the other tests.
        JSONObject nogdt = new JSONObject(data.getJSONObject("media").getJSONObject("demo").toString());
        nogdt.put("AppID", "");
        JSONArray positions = nogdt.getJSONArray("Positions");
        for (int i = 0; i < positions.length(); i++) {
            // Only the first GroupIndex entry of each position loses its AppID; the remaining
            // entries are kept as they are.
            positions.getJSONObject(i).getJSONObject("Data").getJSONArray("GroupIndex").getJSONObject(0).put("AppID", "");
        }
        data.getJSONObject("media").put("nogdt", nogdt);
        // 媒体 "report"：上报开启（IsTotal 1），无插屏位 12/11，GDT 走普通插屏（位 7）
        JSONObject report = new JSONObject(data.getJSONObject("media").getJSONObject("demo").toString());
        report.put("IsTotal", 1);
        // Index 12 is removed before 11 because removing 11 first would shift the old 12th
        // position down, and the second call would then drop the wrong one.
        report.getJSONArray("Positions").remove(12);
        report.getJSONArray("Positions").remove(11);
        data.getJSONObject("media").put("report", report);
        server = AdApiServer.start(data.toString());
        // The base URL is stored under adshow.api.url here, before any test calls ADShow.init.
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Events are recorded in arrival order; await looks only at the newest entry, so an error that
     * arrives after success fails the wait.
     */
    private final List<String> events = new ArrayList<>();
    private final ADListener listener = new ADListener() {
        // Error events carry their code, so the finished-Activity test can match "error -1"
        // exactly.
        public void onError(ADError error) { events.add("error " + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onClose() { events.add("close"); }
    };

    // 第 times 次取插屏平台（权重 GDT 1..50 / TT 51..80 / FAD 81..100）
    private Activity start(String mediaCode, int times) {
        Context context = RuntimeEnvironment.getApplication();
        ADShow.init(mediaCode, context);
        // commit writes synchronously, so the count is stored before addInterstitial reads it;
        // with the weights above, 1 picks GDT, 51 picks TT and 81 picks FAD, each being the first
        // value of its band.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ij_interstitial_times_GroupIndex", times).commit();
        // setup drives the Activity through its lifecycle up to resumed, so it can host dialogs.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gdtInterstitialShowsClosesAndLoadsAgain() throws Exception {
        Activity activity = start("demo", 1);
        ADShow.ADInterstitial ad = ADShow.getInstance().addInterstitial(activity, false, listener);
        await("success");

        ad.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "GDT ad gdt-12"));

        ad.closeAd();
        assertFalse(dialog.isShowing());

        // Cleared so the next await cannot be satisfied by the success left over from the first
        // load.
        events.clear();
        ad.loadAd();
        await("success");
        ad.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GDT ad gdt-12"));
        // 再次 show：广告移到新的弹窗中
        ad.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GDT ad gdt-12"));
    }

    @Test
    public void gdtNativeVersion2ShowsAsPopupWindow() throws Exception {
        Activity activity = start("demo", 1);
        // Native version 2 is set on the Activity before the ad is requested, and the overload
        // that names the GroupIndex position is used.
        ADShow.setNativeVersion(activity, 2);
        ADShow.ADInterstitial ad = ADShow.getInstance().addInterstitial(activity, false, "GroupIndex", listener);
        await("success");

        ad.showAsPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "GDT ad gdt-12"));
    }

    @Test
    public void ttInterstitialShows() throws Exception {
        Activity activity = start("demo", 51);
        ADShow.ADInterstitial ad = ADShow.getInstance().addInterstitial(activity, false, listener);
        await("success");

        ad.show();
        // Pending main-thread tasks are run before the dialog is looked up, because the TT dialog
        // is checked only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "TT ad tt-12"));
    }

    @Test
    public void fadInterstitialShowsItselfWhenFullscreen() throws Exception {
        Activity activity = start("demo", 81);
        // autoShow is true and show is never called, so the dialog asserted below must have been
        // opened by the load itself.
        ADShow.getInstance().addInterstitial(activity, true, listener);
        await("success");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Demo interstitial"));
    }

    @Test
    public void gdtUnifiedInterstitialReportsItsPosition() throws Exception {
        Activity activity = start("report", 1);
        ADShow.ADInterstitial ad = ADShow.getInstance().addInterstitial(activity, false, listener);
        await("success");
        ad.show();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GDT ad gdt-7"));

        // 请求成功(1)与曝光(3)都以广告位 gdt-7 上报
        List<String> reported = new ArrayList<>();
        // Polls up to 100 times with a 50 ms sleep after each pass, rebuilding the list from
        // everything the server has received until two matching records appear.
        for (int i = 0; i < 100 && reported.size() < 2; i++, Thread.sleep(50)) {
            reported.clear();
            for (String body : server.received("Total")) {
                JSONObject record = new JSONObject(body);
                // Filtering on MediumCode keeps out records sent for the other tests' media, and
                // only odd TotalType values are counted.
                if ("report".equals(record.optString("MediumCode")) && record.getInt("TotalType") % 2 == 1) {
                    reported.add(record.getInt("TotalType") + " " + record.getString("PositionCode"));
                }
            }
        }
        // Sorted so the check does not depend on the order in which the two reports arrive.
        Collections.sort(reported);
        assertEquals(Arrays.asList("1 gdt-7", "3 gdt-7"), reported);
    }

    // ADShow 不创建 InterstitialAdLoader / InterstitialAdLoader2：直接以 autoShow 创建
    @Test
    public void gdtInterstitialLoadersShowThemselves() throws Exception {
        Activity activity = start("demo", 1);
        new InterstitialAdLoader(activity, true, "GroupIndex", listener);
        await("success");
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GDT ad gdt-12"));

        events.clear();
        new InterstitialAdLoader2(activity, true, "GroupIndex", listener);
        await("success");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GDT ad gdt-12"));
    }

    // Activity 已结束：两种插屏的构造只报错，不把异常抛给调用方
    @Test
    public void gdtInterstitialLoadersOnAFinishedActivityReportAnError() throws Exception {
        Activity activity = start("demo", 1);
        activity.finish();
        // There is no await here: both constructors must have reported their errors before
        // returning, since the list is checked right after.
        new InterstitialAdLoader(activity, true, "GroupIndex", listener);
        new InterstitialAdLoader2(activity, true, "GroupIndex", listener);
        assertEquals(Arrays.asList("error -1", "error -1"), events);
    }

    @Test
    public void noAdOnGdtFallsBackToTt() throws Exception {
        Activity activity = start("nogdt", 1);
        ADShow.ADInterstitial ad = ADShow.getInstance().addInterstitial(activity, false, listener);
        await("success");
        // The set drops repeated successes but keeps order, so this checks that no error or close
        // event was ever recorded, however many successes came.
        assertEquals(Collections.singletonList("success"), new ArrayList<>(new LinkedHashSet<>(events)));

        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "TT ad tt-12"));
    }

    // 驱动主线程，等 listener 收到事件（FAD 走 HTTP 线程）
    private void await(String event) throws InterruptedException {
        // Each round advances the main looper clock by 200 ms and sleeps 20 ms of real time so
        // work on other threads, such as FAD's HTTP calls, can finish; there are at most 200
        // rounds.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // An empty list compares null against the expected event and so fails.
        assertEquals(event, events.isEmpty() ? null : events.get(events.size() - 1));
    }

    private static TextView findText(View view, String text) {
        // A prefix match, so ad text followed by a suffix still matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches children depth-first in order; the first match wins, and null means nothing
            // was found.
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
