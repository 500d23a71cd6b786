/*
 * Robolectric tests of the download adapters HttpUrlFetcher, AQueryHttpClient and
 * DownloadActionHandler against a local HttpServer. The server logs method, URI and X-Tt header of
 * every request. It redirects /moved to /apk with a 302 and serves /apk as a gzip body with an
 * X-Size header. /api echoes method, body and query, and any other path gets a 404. The tests
 * cover redirect following and gzip decoding, POST and GET through the client, and prefetching a
 * list of URLs. They also check how errors reach each listener, and that an app URL opens only
 * when some activity resolves it.
 */
package com.bytedance.sdk.openadsdk.downloadnew.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ss.android.a.a.a.g;
import com.ss.android.a.a.a.h;
import com.ss.android.socialbase.downloader.f.e;
import com.ss.android.socialbase.downloader.speed.c;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TtDownloadAdaptersTest {
    /**
     * Filled on the server's thread and read by the tests, hence a thread-safe list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // getFirst gives null when X-Tt is absent, so such entries end in "null".
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Tt"));
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", url("/apk"));
                // -1 means the redirect has no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/apk")) {
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
                ex.getResponseHeaders().add("X-Size", "11");
                // Length 0 makes the server use chunked encoding, since the gzip output size isn't
                // known in advance.
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = new GZIPOutputStream(ex.getResponseBody())) {
                    out.write("hello bytes".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/api")) {
                // POST with k=v yields "POST:k=v:null" because getQuery is null without a query;
                // GET /api?a=1 yields "GET::a=1".
                String body = ex.getRequestMethod() + ":" + read(ex.getRequestBody()) + ":" + ex.getRequestURI().getQuery();
                send(ex, 200, body);
            } else {
                send(ex, 404, "no");
            }
            // Ends the exchange on every branch; the gzip stream above was already closed by
            // try-with-resources.
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // Uses the port actually bound, since the server was created on port 0 (any free port).
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until end of stream, copying only the n bytes each read returned.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the client off the main thread (AQuery won't block it) and returns what its listener got. */
    private Object request(String method, String path, Map<String, Object> params) throws Exception {
        // A one-element array lets the listener in the lambda hand back either the response string
        // or the Throwable.
        Object[] result = new Object[1];
        Thread t = new Thread(() -> new AQueryHttpClient(app).a(method, url(path), params, new g() {
            @Override
            public void a(String response) {
                result[0] = response;
            }

            @Override
            public void a(Throwable error) {
                result[0] = error;
            }
        }));
        t.start();
        // Idles the main looper up to 1000 times at 10 ms (about 10 s) while the worker thread
        // lives, so callbacks posted there can run. It returns whatever was stored, null if
        // nothing.
        for (int i = 0; i < 1000 && t.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    /**
     * DownloadActionHandler listener. error starts as "pending", so success (null) differs from no
     * call at all; the latch lets a test wait for either callback.
     */
    private static class Prefetch implements h {
        final CountDownLatch done = new CountDownLatch(1);
        String error = "pending";

        @Override
        public void a() {
            error = null;
            done.countDown();
        }

        @Override
        public void a(String error) {
            this.error = error;
            done.countDown();
        }
    }

    @Test
    public void fetchesPostsAndPrefetchesForTheTtDownloader() throws Exception {
        // Asks for /moved with header X-Tt: yes; the fetcher has to follow the 302 to /apk.
        c response = new HttpUrlFetcher(app).a(1, url("/moved"), Collections.singletonList(new e("X-Tt", "yes")));
        assertEquals(200, response.b());
        assertEquals("11", response.a("X-size")); // as com.sun's server spells it
        // The plain text comes back, so the fetcher decodes the gzip body.
        assertEquals("hello bytes", read(response.a()));
        response.d();
        // Entry 1 is the request after the redirect, and it still carries the X-Tt header.
        assertEquals("GET /apk yes", seen.get(1));

        Map<String, Object> params = new HashMap<>();
        params.put("k", "v");
        // Parameters go as the POST body, so the query part is null.
        assertEquals("POST:k=v:null", request("POST", "/api", params));
        assertEquals("GET::a=1", request("GET", "/api?a=1", null));

        Prefetch prefetch = new Prefetch();
        // Two URLs that both answer 200 lead to the success callback, so error becomes null.
        new DownloadActionHandler(app).a(app, new String[]{url("/apk"), url("/api")}, prefetch);
        assertTrue(prefetch.done.await(10, TimeUnit.SECONDS));
        assertNull(prefetch.error);
    }

    @Test
    public void errorsReachTheListeners() throws Exception {
        // For a 404 the fetcher returns null instead of a response.
        assertNull(new HttpUrlFetcher(app).a(1, url("/missing"), null));

        Object result = request("GET", "/missing", null);
        // The client reports the 404 to the listener as an exception; the assertion message shows
        // what came back otherwise.
        assertTrue(String.valueOf(result), result instanceof Exception);

        Prefetch prefetch = new Prefetch();
        new DownloadActionHandler(app).a(app, new String[]{url("/apk"), url("/missing")}, prefetch);
        assertTrue(prefetch.done.await(10, TimeUnit.SECONDS));
        // One failing URL out of two is enough for the error callback, whose message carries the
        // status code.
        assertTrue(prefetch.error, prefetch.error.contains("404"));

        Prefetch none = new Prefetch();
        new DownloadActionHandler(app).a(app, new String[0], none);
        // Checked without awaiting the latch, so an empty URL list must report success before a()
        // returns.
        assertNull(none.error);
    }

    @Test
    public void opensAnAppUrlOnlyWhenAnAppHandlesIt() {
        DownloadActionHandler handler = new DownloadActionHandler(app);
        // Nothing resolves the snssdk scheme yet, so the handler reports false.
        assertFalse(handler.a(null, "snssdk://detail?id=1"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("snssdk://detail?id=1"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.ss.android.article";
        info.activityInfo.name = "DetailActivity";
        // Registers an activity for this VIEW intent, so the same URI now resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);

        assertTrue(handler.a(null, "snssdk://detail?id=1"));
        // The started intent carries the same URI as its data.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("snssdk://detail?id=1"), started.getData());
    }
}
