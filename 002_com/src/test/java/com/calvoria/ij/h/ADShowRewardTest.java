/*
 * Tests reward video flows in ADShow, both addRewardVideo and the native-template adPreVideo,
 * across GDT and TT slots. The class starts the ad API server with an inline JSON config built
 * from position and slot, holding three app keys. "demo" has weighted GDT and TT reward slots,
 * "native" has a GDT slot and a TT slot of different position types, and in "nogdt" GDT has an
 * empty app id. Each test first chooses a key with ADShow.init. It may pick a platform by writing
 * a group index into default shared preferences. It then loads and shows the ad, advances the main
 * looper past the reward point and dismisses the player, checking the ordered event strings.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.ij.h.view.AdVideoLandscapeActivity;
import com.calvoria.stub.api.AdApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 激励视频(addRewardVideo)与原生模板激励(adPreVideo)：GDT、穿山甲，及平台切换
 */
@RunWith(RobolectricTestRunner.class)
public class ADShowRewardTest {
    private static AdApiServer server;
    private Activity activity;
    /**
     * Every test expects the same ordered events on success: success, then reward, then close.
     */
    private final List<String> events = new ArrayList<>();
    private final ADRewardListener listener = new ADRewardListener() {
        public void onError(ADError error) { events.add("error:" + error.getErrorCode()); }
        public void onSuccess() { events.add("success"); }
        public void onClose() { events.add("close"); }
        public void onReward() { events.add("reward"); }
    };

    // demo: 激励位 GDT 50 / 穿山甲 30；native: 只有GDT预加载位(4)，横屏(10)；nogdt: GDT无AppID，GDT答无广告
    @BeforeClass
    public static void startServer() throws Exception {
        // Shared prefix for the demo and native configs: enabled, both app ids, IsTotal 0, and the
        // opening of the Positions array, which each config closes with "]}".
        String demo = "\"Enabled\": true, \"AppID\": \"gdt-demo-app\", \"AppID1\": \"tt-demo-app\", \"IsTotal\": 0, \"Positions\": [";
        // The media map holds the three app keys; "ads" is left as an empty object.
        server = AdApiServer.start("{\"media\": {"
                + "\"demo\": {" + demo + position(8, slot(1, "gdt-demo-app", "gdt-8", 50, 1, -1) + "," + slot(2, "tt-demo-app", "tt-8", 30, 2, -1)) + "]},"
                + "\"native\": {" + demo + position(4, slot(1, "gdt-demo-app", "gdt-4", 1, 1, -1)) + ","
                + position(10, slot(2, "tt-demo-app", "tt-10", 1, 1, 2)) + "]},"
                + "\"nogdt\": {\"Enabled\": true, \"AppID\": \"\", \"AppID1\": \"tt-demo-app\", \"IsTotal\": 0, \"Positions\": ["
                + position(8, slot(1, "", "gdt-8", 1, 1, -1) + "," + slot(2, "tt-demo-app", "tt-8", 0, 2, -1)) + "]}"
                + "}, \"ads\": {}}");
        // Published before any test, so each ADShow.init in the tests uses the local server.
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // No ADShow.init here, because each test chooses its own config key.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rewardVideoPreloadOnGdtShowsWhenLoaded() throws Exception {
        ADShow.init("demo", activity);
        // This overload loads and shows on its own: after idle, onSuccess has fired and the player
        // dialog is already up.
        ADShow.ADReward reward = ADShow.getInstance().addRewardVideo(activity, listener);
        idle();

        assertEquals("[success]", events.toString());
        // The expire timestamp must lie more than 29 minutes after now.
        assertTrue(reward.getExpireTimestamp().getTime() > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(29));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("GDT ad gdt-8 #0"));
        assertFalse(reward.showAd());// 已自动播放

        // Fifteen simulated seconds let playback reach the reward; dismissing the dialog then
        // produces close.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        dialog.dismiss();
        idle();
        assertEquals("[success, reward, close]", events.toString());
    }

    @Test
    public void rewardVideoWithoutPreloadOnTt() throws Exception {
        ADShow.init("demo", activity);
        // Writing 51 to the reward video group index selects the TT slot, going by the demo
        // weights of 50 for GDT and 30 for TT.
        pickSecondPlatform("ij_reward_times_GroupIndex");
        // With preload off, nothing is requested, no event fires and there is no expire timestamp
        // until loadAd runs.
        ADShow.ADReward reward = ADShow.getInstance().addRewardVideo(activity, false, listener);
        idle();
        assertTrue(events.isEmpty());
        assertNull(reward.getExpireTimestamp());

        reward.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        // Loading alone opens no player dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(reward.getExpireTimestamp().getTime() > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(29));

        // showAd returns true and opens the player; playAndClose then checks the TT title.
        assertTrue(reward.showAd());
        playAndClose("TT ad tt-8 #0");
        assertEquals("[success, reward, close]", events.toString());
    }

    @Test
    public void rewardNativeOnGdtAndTt() throws Exception {
        ADShow.init("demo", activity);
        // The first round uses the default pick, which the test expects to be the GDT slot.
        ADShow.ADRewardNative gdt = ADShow.getInstance().adPreVideo(activity, listener);
        gdt.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        assertTrue(gdt.showAd());
        playAndClose("GDT ad gdt-8 #0");
        assertEquals("[success, reward, close]", events.toString());

        events.clear();
        // The native variant reads its own group index key, separate from the one used by
        // addRewardVideo.
        pickSecondPlatform("ij_rewardnative_times_GroupIndex");
        ADShow.ADRewardNative tt = ADShow.getInstance().adPreVideo(activity, listener);
        tt.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        assertNotNull(tt.getExpireTimestamp());
        assertTrue(tt.showAd());
        playAndClose("TT ad tt-8 #0");
        assertEquals("[success, reward, close]", events.toString());
    }

    @Test
    public void rewardNativeVideoPlaysInAdVideoActivity() throws Exception {
        // The "native" key serves a GDT slot for this position.
        ADShow.init("native", activity);
        ADShow.ADRewardNative ad = ADShow.getInstance().adPreVideo(activity, listener);
        ad.loadAd();
        idle();
        assertEquals("[success]", events.toString());

        assertTrue(ad.showAd());
        // Showing starts AdVideoLandscapeActivity instead of a dialog. Robolectric records the
        // intent, and the test builds the activity from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdVideoLandscapeActivity.class.getName(), started.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(AdVideoLandscapeActivity.class, started).setup().get();
        idle();
        assertTrue(texts(video.findViewById(android.R.id.content)).contains("GDT ad gdt-4 #0"));

        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        // The reward fires during playback, but close waits for the user to leave.
        assertEquals("[success, reward]", events.toString());
        video.onBackPressed();
        assertTrue(video.isFinishing());
        // Back press finishes the video activity and fires onClose.
        assertEquals("[success, reward, close]", events.toString());
    }

    @Test
    public void noGdtAdFallsBackToTt() throws Exception {
        // Under "nogdt", GDT's slot has an empty app id and TT's weight is 0, yet the reward video
        // is still expected to play on TT.
        ADShow.init("nogdt", activity);
        ADShow.ADReward reward = ADShow.getInstance().addRewardVideo(activity, false, listener);
        reward.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        assertTrue(reward.showAd());
        playAndClose("TT ad tt-8 #0");
        assertEquals("[success, reward, close]", events.toString());

        // 原生模板激励：GDT重试3次(间隔20秒)后切换到穿山甲
        events.clear();
        ADShow.ADRewardNative rewardNative = ADShow.getInstance().adPreVideo(activity, listener);
        rewardNative.loadAd();
        // 60 simulated seconds covers three retries at 20-second intervals (3 × 20 s = 60 s)
        // before TT is used.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals("[success]", events.toString());
        assertTrue(rewardNative.showAd());
        playAndClose("TT ad tt-8 #0");
    }

    // 权重 1..50 为GDT，51..80 为穿山甲
    private void pickSecondPlatform(String key) {
        // commit() writes synchronously, so the value is stored before the next addRewardVideo or
        // adPreVideo call.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(key, 51).commit();
    }

    // 全屏播放(对话框)到激励，再关闭
    private void playAndClose(String title) {
        // Idle first, so the dialog opened by showAd is showing before the checks.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text list is flattened with toString, so the title only has to appear as a
        // substring.
        assertTrue(texts(dialog.getWindow().getDecorView()).toString().contains(title));
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        dialog.dismiss();
        idle();
    }

    /**
     * Collects the text of every TextView under the view, depth first; other leaf views add
     * nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Runs only tasks already due; delayed tasks need idleFor.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Builds one Positions entry whose GroupIndex array holds the given comma-joined slot objects.
     */
    private static String position(int type, String slots) {
        return "{\"PositionType\": " + type + ", \"Data\": {\"GroupIndex\": [" + slots + "]}}";
    }

    /**
     * Builds one slot object with ShowClose fixed at 1. Orientation is -1 in most slots and 2 in
     * the native config's second position.
     */
    private static String slot(int platform, String appId, String code, int weight, int order, int orientation) {
        return "{\"Platform\": " + platform + ", \"AppID\": \"" + appId + "\", \"PositionCode\": \"" + code + "\", \"Weight\": " + weight
                + ", \"Order\": " + order + ", \"ShowClose\": 1, \"Orientation\": " + orientation + "}";
    }
}
