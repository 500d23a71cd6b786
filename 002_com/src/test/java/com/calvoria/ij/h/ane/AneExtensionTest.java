/*
 * Exercises AneExtension through its FREContext the way AIR would. Each test calls a named
 * function with a sub-command and arguments, then checks the status events and the views, dialogs
 * or activities that result. setUp builds a fresh activity and context, records status events as
 * "code level" strings in a queue, and runs initSdk with media demo. call wraps plain Java values
 * as FREObjects, and heard drives the main looper until the expected number of events has arrived,
 * then compares them in order. One ad API server with default data serves the whole class.
 */
package com.calvoria.ij.h.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.calvoria.stub.api.AdApiServer;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 1 to 7: AIR loads AneExtension, calls its context's functions by name and hears the status events. */
@RunWith(RobolectricTestRunner.class)
public class AneExtensionTest {
    /**
     * The last argument of most calls, and also the suffix of each event code, as in
     * ad_banner_onSuccessGroupIndex.
     */
    private static final String T = "GroupIndex";// target
    private static AdApiServer server;
    /**
     * Filled by the status listener and drained by heard; an empty level leaves a trailing space,
     * which is why the expected strings end in a space.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private ActivityController<Activity> controller;
    private FREContext context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdApiServer.start();
        System.setProperty("adshow.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** AIR's part: the extension's context with the app's activity and an ear for its events; then initSdk. */
    @Before
    public void setUp() throws Exception {
        // setup takes the activity to resumed; refusedBeforeInitSdkAndWithoutActivity later uses
        // the controller to destroy it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        context = new AneExtension().createContext("");
        context.setActivity(controller.get());
        context.setStatusEventListener((code, level) -> events.add(code + " " + level));
        // Every test starts with the SDK initialised for media demo.
        call("aneInits", "initSdk", "demo", false, false);
    }

    /**
     * Maps each argument by its runtime type, Integer and Boolean to their own FREObject forms;
     * anything else is cast to String, so it must be a String.
     */
    private FREObject call(String function, Object... args) {
        FREObject[] params = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            params[i] = v instanceof Integer ? FREObject.newObject((Integer) v)
                    : v instanceof Boolean ? FREObject.newObject((Boolean) v) : FREObject.newObject((String) v);
        }
        return context.call(function, params);
    }

    /** Runs the main looper until as many events as expected are heard, then asserts them ("code level"). */
    private void heard(String... expected) throws Exception {
        List<String> got = new ArrayList<String>();
        // Up to 300 rounds: advance the looper 100 ms, drain everything queued, and if still short
        // wait 10 ms for one more event. drainTo can collect more than expected in one round, and
        // any extra entry makes the comparison fail, so the expected list must be exact.
        for (int i = 0; i < 300 && got.size() < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            events.drainTo(got);
            if (got.size() < expected.length) {
                String e = events.poll(10, TimeUnit.MILLISECONDS);
                if (e != null) got.add(e);
            }
        }
        assertEquals(Arrays.asList(expected), got);
    }

    @Test
    public void aneInits() throws Exception {
        // initSdk in setUp must have stored the media code under AD_MediumCode.
        assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("AD_MediumCode", ""));
        call("aneInits", "setNativeVersion", 2);
        // setNativeVersion stores the version as a float under GDTNATIVE_V; the 1 passed here is
        // only the default returned when the key is absent.
        assertEquals(2f, PreferenceManager.getDefaultSharedPreferences(controller.get()).getFloat("GDTNATIVE_V", 1), 0);
        // 模板版本2：GDT自渲染走NativeUnifiedAD，广告放在它的NativeAdContainer里
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        call("nativeCustom", "addNativeCustom", 300, 200, 0, 0, false, false, 1, T);
        heard("ad_nativecustom_onSuccessGroupIndex ");
        // The new ad view is the last child of the content view, and its first child must be the
        // SDK's NativeAdContainer.
        assertTrue(((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0) instanceof NativeAdContainer);
    }

    @Test
    public void banner() throws Exception {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Recording the child count lets the banner be found as the one view added after it.
        int before = content.getChildCount();
        call("banner", "addBanner", "BOTTOM", 0, true, T);
        heard("ad_banner_onSuccessGroupIndex ");
        assertEquals(before + 1, content.getChildCount());
        View bannerView = content.getChildAt(before);
        call("banner", "setTitleColor", "#ff0000", T);
        // setTitleColor takes a hex string; #ff0000 must turn the ad title's text Color.RED.
        assertEquals(Color.RED, find(bannerView, "GDT ad gdt-10 #0").getCurrentTextColor());
        call("banner", "setVisible", false, T);
        // setVisible with false hides the banner with GONE, not INVISIBLE.
        assertEquals(View.GONE, bannerView.getVisibility());
        // Loading again into the same banner must report a second success.
        call("banner", "loadAd", T);
        heard("ad_banner_onSuccessGroupIndex ");
        call("banner", "removeBanner", T);
        // removeBanner empties the banner's view but leaves it in the content view.
        assertEquals(0, ((ViewGroup) bannerView).getChildCount());
    }

    @Test
    public void interstitial() throws Exception {
        call("interstitial", "addInterstitial", false, T);
        heard("ad_interstitial_onSuccessGroupIndex ");
        call("interstitial", "show", T);
        // show puts the ad in a dialog, which ShadowDialog returns as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "GDT ad gdt-12 #0"));
        // Clicking the close glyph must both report onClose and dismiss the dialog.
        find(dialog.getWindow().getDecorView(), "╳").performClick();
        heard("ad_interstitial_onCloseGroupIndex ");
        assertFalse(dialog.isShowing());

        // After a close, loadAd fills the same interstitial again.
        call("interstitial", "loadAd", T);
        heard("ad_interstitial_onSuccessGroupIndex ");
        // showAsPopupWindow also shows the ad in a dialog.
        call("interstitial", "showAsPopupWindow", T);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // closeAd dismisses the dialog at once; no event is awaited here.
        call("interstitial", "closeAd", T);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reward() throws Exception {
        // The reward video shows in a dialog as soon as it has loaded.
        call("reward", "addRewardVideo", T);
        heard("ad_reward_onSuccessGroupIndex ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 15 s of looper time pass before the dismiss, after which onReward must come before
        // onClose.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        dialog.dismiss();
        heard("ad_reward_onRewardGroupIndex ", "ad_reward_onCloseGroupIndex ");
    }

    @Test
    public void rewardPreLoad() throws Exception {
        // The preload variant needs addRewardVideo followed by loadAd, and only the load reports
        // success.
        call("rewardPreLoad", "addRewardVideo", T);
        call("rewardPreLoad", "loadAd", T);
        heard("ad_rewardpreload_onSuccessGroupIndex ");
        // The expiry is returned as a double in epoch milliseconds and must lie after the current
        // time.
        assertTrue(call("rewardPreLoad", "getExpireTimestamp", T).getAsDouble() > System.currentTimeMillis());
        // showAd returns true, and the dialog is fetched only after the looper has run the pending
        // messages.
        assertTrue(call("rewardPreLoad", "showAd", T).getAsBool());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        dialog.dismiss();
        heard("ad_rewardpreload_onRewardGroupIndex ", "ad_rewardpreload_onCloseGroupIndex ");
    }

    @Test
    public void splash() throws Exception {
        // Grants the same three permissions as ADShowSplashTest before the splash activity is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // With the last flag false, addSplash starts ADSplashNotStretchActivity.
        call("splash", "addSplash", 3000, T, false);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ADSplashNotStretchActivity.class.getName(), started.getComponent().getClassName());
        // With the flag true it starts ADSplashActivity instead and passes 3000 as the fetchDelay
        // extra.
        call("splash", "addSplash", 3000, T, true);
        started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ADSplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3000, started.getIntExtra("fetchDelay", 0));

        // Built from the captured intent, so the splash activity sees the same extras.
        Activity splash = Robolectric.buildActivity(ADSplashActivity.class, started).setup().get();
        heard("ad_splash_onSuccessGroupIndex ");
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The ad view sits several levels below the content root's first child and must be an
        // AdNativeSplash.
        assertTrue(((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(0) instanceof AdNativeSplash);
        heard("ad_splash_dismissGroupIndex ");
        assertTrue(splash.isFinishing());
        // On dismiss the activity finishes with result code 2 and the result extra splashFinish.
        assertEquals(2, shadowOf(splash).getResultCode());
        assertEquals("splashFinish", shadowOf(splash).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void nativeCustom() throws Exception {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        int before = content.getChildCount();
        // With these arguments the ad is added to the content view as one floating view after the
        // existing children.
        call("nativeCustom", "addNativeCustom", 300, 200, 10, 20, false, true, 1, T);
        heard("ad_nativecustom_onSuccessGroupIndex ");
        ViewGroup floating = (ViewGroup) content.getChildAt(before);
        assertNotNull(find(floating, "GDT ad gdt-5 #0"));
        call("nativeCustom", "setVisible", false, T);
        assertEquals(View.GONE, floating.getVisibility());
        // The close event is matched by its exact code, ad_inativecustom_onClose followed by the
        // target.
        find(floating, "╳").performClick();
        heard("ad_inativecustom_onCloseGroupIndex ");
        // loadAd after a close must report success again; destory then removes the floating view
        // and restores the original child count.
        call("nativeCustom", "loadAd", 1, T);
        heard("ad_nativecustom_onSuccessGroupIndex ");
        call("nativeCustom", "destory", T);
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void refusedBeforeInitSdkAndWithoutActivity() throws Exception {
        // isInit is static, so clearing it makes calls refuse with "sdk not init", and initSdk
        // must run again before the next step.
        AneFunction.isInit = false;
        call("banner", "addBanner", "BOTTOM", 0, true, T);
        heard("ad_banner_onErrorGroupIndex sdk not init");
        call("aneInits", "initSdk", "demo", false, false);
        // Destroying the activity makes the next call fail with "Activity is not running", even
        // though the SDK is initialised.
        controller.pause().stop().destroy();
        call("interstitial", "addInterstitial", false, T);
        heard("ad_interstitial_onErrorGroupIndex Activity is not running");
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string, unlike the
     * prefix match in ADShowSplashTest.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
