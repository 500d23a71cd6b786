// Stand-in for the ByteDance downloader's entry point (com.ss.android.socialbase.downloader.downloader.Downloader):
// the app context, the shared config, the chunk executor the host set (none here) and http connections.
package com.ss.android.socialbase.downloader.downloader;

import android.app.ActivityThread;
import android.content.Context;

import com.ss.android.socialbase.downloader.f.e;
import com.ss.android.socialbase.downloader.speed.HttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class Downloader {
    private static final DownloadConfig downloadConfig = new DownloadConfig();
    private static ExecutorService chunkExecutorService;

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }

    public static DownloadConfig getDownloadConfig() {
        return downloadConfig;
    }

    public static ExecutorService getChunkExecutorService() {
        return chunkExecutorService;
    }

    public static HttpConnection createConnection(boolean backupEnabled, String httpServiceConfig, String url, List<e> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (e header : headers) {
                conn.setRequestProperty(header.a(), header.b());
            }
        }
        conn.connect();
        return new HttpConnection(conn);
    }
}
