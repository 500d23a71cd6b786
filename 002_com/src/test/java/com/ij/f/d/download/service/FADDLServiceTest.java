/*
 * Runs FADDLService under Robolectric against a local HTTP server that streams a fixed 64 KiB APK
 * with a pause in the middle. Each test starts the service with a URL and a name, then pumps the
 * main looper until a notification or a started Activity shows the outcome. It then checks the
 * progress values, the installer Intent's FileProvider URI and the bytes written to the download
 * folder. The release latch ties the server handler to the test: the handler holds back the last
 * part of the file until the test counts the latch down, and tearDown counts it down again so no
 * handler stays blocked.
 */
package com.ij.f.d.download.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FADDLServiceTest {
    /**
     * Filled with a repeating i*31 byte pattern, so a copy with shifted or missing bytes fails the
     * content compare.
     */
    private final byte[] apk = new byte[64 * 1024];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts hits on both contexts, which lets tests prove whether the service went to the network
     * at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host app's icon, shown large in the notification
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the OS pick a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // half the file, a byte after the progress interval, then the rest once the test has seen the progress
        server.createContext("/dl/game.apk", ex -> {
            requests.incrementAndGet();
            // The full length is declared up front; the progress test expects it as the
            // notification maximum.
            ex.sendResponseHeaders(200, apk.length);
            OutputStream out = ex.getResponseBody();
            int half = apk.length / 2;
            try {
                out.write(apk, 0, half);
                out.flush();
                // After 32768 bytes, a pause of just over a second followed by one more byte lets
                // a progress update land at 32769 bytes.
                Thread.sleep(1100);
                out.write(apk, half, 1);
                out.flush();
                // Waits at most 10 s for the test; a timeout or an interrupt still falls through
                // and sends the rest.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(apk, half + 1, apk.length - half - 1);
            out.close();
        });
        // HttpServer routes each request to the longest matching context, so only game.apk gets
        // the file, and every other /dl/ path gets a 404 with no body (length -1).
        server.createContext("/dl/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String path) {
        Intent intent = new Intent(app, FADDLService.class);
        intent.putExtra("apk_url", url(path));
        intent.putExtra("apk_name", "Game");
        // startCommand runs onStartCommand synchronously with flags 0 and start id 1.
        Robolectric.buildService(FADDLService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Only the first posted notification is examined; the result is null when none has been
        // posted.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private File downloadDir() {
        // The expected location is the external app files dir when storage reports mounted, and
        // the internal files dir otherwise.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? new File(app.getExternalFilesDir(null), "FADDOWNLOAD")
                : new File(app.getFilesDir(), "FADDOWNLOAD");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 500 rounds of about 20 ms each; callers assert afterwards, so a
        // timeout shows up as a failed assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadsShowsProgressAndHandsTheApkToTheInstaller() throws Exception {
        start("/dl/game.apk");

        idleUntil(() -> notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification n = notification();
        assertEquals(apk.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The server paused after 65536/2 + 1 = 32769 bytes, so that is the only progress value
        // the notification can show before the release.
        assertEquals(apk.length / 2 + 1, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));

        release.countDown();
        Intent[] installer = new Intent[1];
        idleUntil(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(installer[0]);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        Uri uri = installer[0].getData();
        assertEquals(app.getPackageName() + ".FADFileProvider", uri.getAuthority());
        assertEquals(new File(downloadDir(), "game.apk").getAbsolutePath(), uri.getPath());
        assertArrayEquals(apk, read(new FileInputStream(uri.getPath())));
        // No temporary game.apk.t may be left beside the finished file.
        assertFalse(new File(downloadDir(), "game.apk.t").exists());
    }

    @Test
    public void aFailedDownloadSaysSoAndInstallsNothing() throws Exception {
        start("/dl/gone.apk");

        // The 404 from the catch-all context must end with the failure text on the notification.
        idleUntil(() -> notification() != null
                && "下载失败".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals("下载失败", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(downloadDir(), "gone.apk").exists());
    }

    @Test
    public void anApkAlreadyDownloadedIsInstalledWithoutFetchingItAgain() throws Exception {
        File dir = downloadDir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "game.apk"))) {
            out.write(apk);
        }

        start("/dl/game.apk");

        // There is no idling here: the installer must already have been started when startCommand
        // returns.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals(new File(dir, "game.apk").getAbsolutePath(), installer.getData().getPath());
        // Zero requests and no notification show that the existing file was used as it was.
        assertEquals(0, requests.get());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    // 别的应用放进公共下载目录的同名文件不交给安装程序，仍从网上下载
    @Test
    public void anApkPlacedInTheSharedFolderIsNotInstalled() throws Exception {
        // Storage is forced to mounted, so the shared folder below sits on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shared = new File(Environment.getExternalStorageDirectory(), "FADDOWNLOAD");
        shared.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(shared, "game.apk"))) {
            out.write(new byte[16]);
        }

        start("/dl/game.apk");
        // Released at once, because this test checks only the final file and not the progress.
        release.countDown();
        Intent[] installer = new Intent[1];
        idleUntil(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(1, requests.get());
        // The installed file holds the full 64 KiB from the server, not the 16 zero bytes planted
        // in the shared folder.
        assertArrayEquals(apk, read(new FileInputStream(installer[0].getData().getPath())));
    }
}
