package com.calvoria.ij.h.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.calvoria.stub.api.AdApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 1 to 7: AIR calls the extension's functions by name and hears their status events. */
@RunWith(RobolectricTestRunner.class)
public class AneExtensionTest {
    private static AdApiServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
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

    private static FREObject o(Object value) throws Exception {
        if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        }
        if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        }
        return FREObject.newObject((String) value);
    }

    private void call(String function, Object... args) throws Exception {
        FREObject[] params = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = o(args[i]);
        }
        context.call(function, params);
    }

    /** Whether the event ("code level") is heard, while the main looper runs. */
    private boolean heard(String expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (expected.equals(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void functionsRefuseBeforeInitAndAnswerAfterIt() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        context = new AneExtension().createContext("");
        context.setActivity(controller.get());
        context.setStatusEventListener(new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                events.add(code + " " + level);
            }
        });

        call("banner", "addBanner", "BOTTOM", 30, true, "GroupIndex");
        assertTrue(heard("ad_banner_onErrorGroupIndex sdk not init"));

        call("aneInits", "initSdk", "demo", false, false);
        call("aneInits", "setNativeVersion", 2);
        call("interstitial", "addInterstitial", false, "GroupIndex");
        call("interstitial", "loadAd", "GroupIndex");
        assertTrue(heard("ad_interstitial_onSuccessGroupIndex "));

        call("splash", "addSplash", 3, "GroupIndex", true);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ADSplashActivity.class.getName(), started.getComponent().getClassName());

        controller.pause().stop().destroy();
        call("reward", "addRewardVideo", "GroupIndex");
        assertTrue(heard("ad_reward_onErrorGroupIndex Activity is not running"));
    }
}
