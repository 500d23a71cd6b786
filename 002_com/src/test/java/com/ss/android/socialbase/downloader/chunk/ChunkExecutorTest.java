/*
 * Tests ChunkExecutor by splitting a 100,000-byte file into four byte-range chunks and submitting
 * them as one ChunkTask against a local server that answers Range requests with 206. download()
 * builds the chunks, submits them, and polls isRunning until the task ends. The tests then check
 * the assembled file, the logged requests, retries after cut-short bodies with a URL rewritten by
 * the request, and the error code after a 404. The server logs every request path with its Range
 * header into a list shared with the test.
 */
package com.ss.android.socialbase.downloader.chunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.android.socialbase.downloader.aidl.DownloadRequest;
import com.ss.android.socialbase.downloader.impls.UrlResolver;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTaskHolder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChunkExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled with (i * 7 + i / 251), so a range written to the wrong offset fails the byte
     * comparison.
     */
    private final byte[] file = new byte[100_000];
    /**
     * Copy-on-write because handler threads add entries while the test thread reads them; each
     * entry is "path Range-header".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Counts /flaky.bin requests; only the first two get a short body.
     */
    private final AtomicInteger flaky = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + i / 251);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // serves byte ranges; /flaky cuts its first two answers short
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(ex.getRequestURI().getPath() + " " + range);
            if (ex.getRequestURI().getPath().equals("/missing.bin")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // For example "bytes=75000-99999" gives start 75000, end 99999 and length 25000.
            String[] se = range.substring("bytes=".length()).split("-");
            int start = Integer.parseInt(se[0]);
            int end = Integer.parseInt(se[1]);
            int length = end - start + 1;
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
            ex.sendResponseHeaders(206, length);
            OutputStream out = ex.getResponseBody();
            if (ex.getRequestURI().getPath().equals("/flaky.bin") && flaky.getAndIncrement() < 2) {
                // Sends half the promised length, 12500 bytes of a 25000-byte chunk, then closes
                // the exchange.
                out.write(file, start, length / 2);
                out.flush();
                ex.close(); // short body: the client sees the stream end early
                return;
            }
            out.write(file, start, length);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadInfo download(int id, String path, ChunkExecutor executor, DownloadRequest request) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        DownloadInfo info = new DownloadInfo(id, url, new File(tmp.getRoot(), "apks").getPath(), "game.apk", file.length);
        List<DownloadChunk> chunks = new ArrayList<>();
        // With 100000 bytes each chunk holds 25000: 0-24999, 25000-49999, 50000-74999 and
        // 75000-99999; the last chunk ends at length - 1 to take any remainder when the length
        // does not divide by 4.
        int size = file.length / 4;
        for (int i = 0; i < 4; i++) {
            chunks.add(new DownloadChunk(id, i, i * size, i == 3 ? file.length - 1 : (i + 1) * size - 1));
        }
        executor.submit(new ChunkTask(new DownloadTaskHolder(info, request), chunks, 2));
        // The task must be registered as running as soon as submit returns.
        assertTrue(executor.isRunning(id));
        // Waits at most about 10 seconds (1000 × 10 ms).
        for (int i = 0; i < 1000 && executor.isRunning(id); i++) {
            Thread.sleep(10);
        }
        assertFalse(executor.isRunning(id));
        return info;
    }

    @Test
    public void downloadsAFileInChunksIntoItsPlace() throws Exception {
        ChunkExecutor executor = new ChunkExecutor(2);
        DownloadInfo info = download(7, "/game.bin", executor, null);

        assertNull(info.getFailedException());
        assertArrayEquals(file, Files.readAllBytes(new File(tmp.getRoot(), "apks/game.apk").toPath()));
        // One request per chunk, so no chunk was fetched twice.
        assertEquals(4, ranges.size());
        assertTrue(ranges.contains("/game.bin bytes=75000-99999"));
        // A finished task must leave no id behind.
        assertTrue(executor.getTaskIds().isEmpty());
    }

    @Test
    public void retriesAChunkCutShortAndUsesTheResolvedUrl() throws Exception {
        // Implements both interfaces on one object; resolve strips "/cdn-a/", so every request
        // reaches /flaky.bin.
        class Request implements DownloadRequest, UrlResolver {
            @Override
            public String resolve(String url, boolean retry) {
                return url.replace("/cdn-a/", "/");
            }
        }
        DownloadInfo info = download(8, "/cdn-a/flaky.bin", new ChunkExecutor(2), new Request());

        assertNull(info.getFailedException());
        assertArrayEquals(file, Files.readAllBytes(new File(tmp.getRoot(), "apks/game.apk").toPath()));
        // Four chunk requests plus one retry for each of the two bodies cut short gives 6.
        assertEquals(6, ranges.size());
        assertTrue(ranges.stream().allMatch(r -> r.startsWith("/flaky.bin ")));
    }

    @Test
    public void anHttpErrorEndsTheDownloadWithoutRetrying() throws Exception {
        DownloadInfo info = download(9, "/missing.bin", new ChunkExecutor(2), null);

        // 1002 is the code expected for the 404; no more than two requests may reach the server in
        // total.
        assertEquals(1002, info.getFailedException().getErrorCode());
        assertTrue(ranges.size() <= 2);
    }
}
