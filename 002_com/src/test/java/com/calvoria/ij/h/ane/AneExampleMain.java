/*
 * Drives the AIR extension by hand as a console program rather than as part of the test suite.
 * main runs the nested Air class through JUnitCore, prints each failure's trace, and exits with 0
 * on success or 1 otherwise. Air starts the ad API server, gives the extension's context a
 * Robolectric activity, and calls initSdk. It then adds and loads an interstitial, and if the
 * first status event is a success it shows the ad and prints the size of the first bitmap in the
 * dialog. The run fails only when no status event arrives at all.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.calvoria.stub.api.AdApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * AIR的部分（示例，不是测试）：启动广告API服务(stand-in)，由Robolectric提供Activity，
 * 通过扩展类创建context，调用 aneInits/initSdk，再调用一个广告函数，打印收到的每个状态事件。
 * 运行（仓库根目录）：
 * mvn -o -q install -pl stubs && cd 002_com && mvn -o -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   && java -cp target/test-classes:target/classes:$(cat target/cp.txt) com.calvoria.ij.h.ane.AneExampleMain
 */
public class AneExampleMain {

    public static void main(String[] args) {
        // Must be set before JUnitCore starts the Robolectric runner, which reads it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running Air as a JUnit class lets RobolectricTestRunner provide the Android environment
        // that a plain main lacks.
        Result result = JUnitCore.runClasses(Air.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // 视图树里第一张已载入的图
    static Bitmap image(View view) {
        // Only a BitmapDrawable counts, so an ImageView showing any other kind of drawable is
        // passed over.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        // The ViewGroup check is part of the loop condition, so a leaf view that is not a matching
        // ImageView yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap image = image(((ViewGroup) view).getChildAt(i));
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    /** AIR: Robolectric is Android's host here. */
    @RunWith(RobolectricTestRunner.class)
    public static class Air {

        @Test
        public void run() throws Exception {
            // Runs with the server's default data; its URL goes into adshow.api.url before the
            // extension is used.
            AdApiServer server = AdApiServer.start();
            System.setProperty("adshow.api.url", server.baseUrl());
            System.out.println("ad API server: " + server.baseUrl());

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            // The extension is initialised before its context is created, and at the end the
            // context is disposed before the extension.
            FREExtension extension = new AneExtension();
            extension.initialize();
            FREContext context = extension.createContext("");
            context.setActivity(activity);
            final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
            // Each status event is printed and its code queued, so this thread can wait for it
            // below.
            context.setStatusEventListener(new FREContext.StatusEventListener() {
                @Override
                public void onStatusEvent(String code, String level) {
                    System.out.println("status event: " + code + " [" + level + "]");
                    events.add(code);
                }
            });

            System.out.println("call aneInits initSdk(demo)");
            // initSdk with media code demo and the flags false and true.
            context.call("aneInits", FREObject.newObject("initSdk"), FREObject.newObject("demo"),
                    FREObject.newObject(false), FREObject.newObject(true));

            System.out.println("call interstitial addInterstitial(GroupIndex), loadAd, show");
            // Adds the interstitial under the target GroupIndex and then loads it; the outcome
            // arrives only as a status event.
            context.call("interstitial", FREObject.newObject("addInterstitial"), FREObject.newObject(false),
                    FREObject.newObject("GroupIndex"));
            context.call("interstitial", FREObject.newObject("loadAd"), FREObject.newObject("GroupIndex"));

            // 等广告的结果事件，期间让主线程的消息跑起来
            String event = null;
            // Up to 200 rounds of 50 ms looper time plus a 50 ms poll on the queue, so at most
            // about 10 s of real waiting; only the first event is kept.
            for (int i = 0; i < 200 && event == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                event = events.poll(50, TimeUnit.MILLISECONDS);
            }
            // The ad is shown only when that first code starts with InterstitialManager.onSuccess;
            // any other first event skips straight to closeAd.
            if (event != null && event.startsWith(InterstitialManager.onSuccess)) {
                context.call("interstitial", FREObject.newObject("show"), FREObject.newObject("GroupIndex"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // 等弹窗里的图片视图拿到广告图
                Bitmap image = null;
                // The bitmap may only be in place after several rounds, so each round sleeps 50
                // ms, runs pending main-thread messages, and searches the latest dialog again.
                for (int i = 0; i < 100 && image == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    image = image(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                }
                System.out.println(image == null ? "interstitial image: none" : "interstitial image: " + image.getWidth() + "x" + image.getHeight());
            }
            // closeAd is sent whether or not the ad was shown.
            context.call("interstitial", FREObject.newObject("closeAd"), FREObject.newObject("GroupIndex"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);// 事件异步送达

            context.dispose();
            extension.dispose();
            server.stop();
            // The check comes after the cleanup, so the server is stopped even when no event was
            // heard.
            if (event == null) {
                throw new AssertionError("no ad event heard");
            }
        }
    }
}
