/*
 * Robolectric tests of AQuery2 image loading through an HTTP proxy. setUp starts a local server on
 * a free port; it records each request line and answers every path with the same PNG. URLs use the
 * reserved .invalid domain, which never resolves, so an image can arrive only through the proxy.
 * One test checks the bitmap size, the absolute-URL GET seen by the proxy, and the file in the
 * persistent cache. The other checks that a policy set on one request does not carry over to the
 * next.
 */
package com.androidquery.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AQuery2Test {
    /**
     * Written on the server's handler thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<String> proxied = new CopyOnWriteArrayList<>();
    private HttpServer proxy;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 30x20 image, so the tests can check the decoded bitmap's width and height.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] image = png.toByteArray();
        // an http proxy: it gets the absolute url of a host that doesn't exist and answers for it
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            proxied.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.getResponseHeaders().add("Content-Type", "image/png");
            // The length is known, so the body goes out with a fixed Content-Length instead of
            // chunked.
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
            ex.close();
        });
        proxy.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        proxy.stop(0);
    }

    private static Drawable waitForImage(ImageView iv) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // callbacks posted there run. On timeout it returns whatever drawable is set, possibly not
        // a bitmap.
        for (int i = 0; i < 500 && !(iv.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return iv.getDrawable();
    }

    @Test
    public void loadsAnImageThroughTheProxyIntoTheCacheThePolicyNames() throws Exception {
        String url = "http://ads.img.invalid/banner.png";
        ImageView iv = new ImageView(app);

        // Requests memory and file caching; the proxy and the persistent policy apply to this one
        // request.
        new AQuery2(app).id(iv).proxy("127.0.0.1", proxy.getAddress().getPort())
                .policy(AQuery.CACHE_PERSISTENT).image(url, true, true);

        Bitmap bitmap = ((BitmapDrawable) waitForImage(iv)).getBitmap();
        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        // A client talking to a proxy sends the full absolute URL as the request target, which is
        // what the proxy logged.
        assertEquals("GET " + url, proxied.get(0));
        assertNotNull(AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(app, AQuery.CACHE_PERSISTENT), url));
    }

    @Test
    public void thePolicyHoldsForOneRequestOnly() throws Exception {
        String first = "http://ads.img.invalid/one.png";
        String second = "http://ads.img.invalid/two.png";
        ImageView one = new ImageView(app);
        ImageView two = new ImageView(app);
        AQuery2 aq = new AQuery2(app);
        int port = proxy.getAddress().getPort();

        aq.id(one).proxy("127.0.0.1", port).policy(AQuery.CACHE_PERSISTENT).image(first, true, true);
        waitForImage(one);
        // No policy is set here, so the second image should land in the default cache directory
        // and not the persistent one.
        aq.id(two).proxy("127.0.0.1", port).image(second, true, true);
        assertTrue(waitForImage(two) instanceof BitmapDrawable);

        File persistent = AQUtility.getCacheDir(app, AQuery.CACHE_PERSISTENT);
        assertNotNull(AQUtility.getExistedCacheByUrl(persistent, first));
        // The persistent cache holds only the first URL, so the first request's policy did not
        // leak into the second.
        assertNull(AQUtility.getExistedCacheByUrl(persistent, second));
        assertNotNull(AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(app), second));
    }
}
