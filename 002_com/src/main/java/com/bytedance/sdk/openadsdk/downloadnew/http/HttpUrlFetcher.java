/*
 * Fetches a URL for the downloader with HttpURLConnection, following 3xx redirects by hand. A 2xx
 * response is wrapped as an object that exposes the body stream, headers, status code and a
 * disconnect hook. Any other final status, or an empty URL, yields null.
 */
package com.bytedance.sdk.openadsdk.downloadnew.http;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.f.e;
import com.ss.android.socialbase.downloader.speed.c;
import com.ss.android.socialbase.downloader.speed.d;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 下载模块基于httpUrlConnection实现网络请求。
 */
public class HttpUrlFetcher implements d {
    protected final WeakReference<Context> contextRef;

    public HttpUrlFetcher(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Connection ownership passes to the returned object, and calling its d() disconnects it.
     */
    @Override
    public c a(int id, String url, List<e> headers) throws IOException {
        final HttpURLConnection conn = openConnection(url, headers);

        if (conn == null)
            return null;

        // HttpURLConnection caches the status already read in openConnection, so no second request
        // is sent.
        final int code = conn.getResponseCode();

        if (code >= 200 && code < 300) {
            final Map<String, String> responseHeaders = getResponseHeaders(conn);
            InputStream is = conn.getInputStream();
            String contentEncode = conn.getContentEncoding();
            // The check is a substring match, so "gzip" or "x-gzip" gets wrapped and a missing
            // header leaves the raw stream.
            if (!TextUtils.isEmpty(contentEncode) && contentEncode.contains("gzip")) {
                is = new GZIPInputStream(is);
            }

            // is was reassigned, so it must be copied into a final local before the anonymous
            // class can capture it.
            final InputStream finalIs = is;

            return new c() {
                @Override
                public InputStream a() {
                    return finalIs;
                }

                @Override
                public String a(String name) {
                    return responseHeaders.get(name);
                }

                @Override
                public int b() {
                    return code;
                }

                @Override
                public void c() {

                }

                @Override
                public void d() {
                    // Errors during disconnect are swallowed, so releasing never throws.
                    try {
                        conn.disconnect();
                    } catch (Exception e) {

                    }
                }
            };

        } else {
            return null;
        }
    }

    @Nullable
    private HttpURLConnection openConnection(String urlStr, List<e> headers) {
        if (TextUtils.isEmpty(urlStr))
            return null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);  // 重定向在下面手动跟随
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            if (headers != null && !headers.isEmpty()) {
                for (e header : headers) {
                    conn.setRequestProperty(header.a(), header.b());
                }
            }

            conn.connect();

            // A 3xx status recurses on its Location with the same request headers. A missing
            // Location ends the chain at the empty-URL check with null. Both 2xx and error
            // statuses return the connection and leave the status check to a.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return conn;
            } else if (responseCode >= 300 && responseCode < 400) {
                String location = conn.getHeaderField("Location");
                return openConnection(location, headers);
            } else {
                return conn;
            }
        } catch (Exception e) {
            // Returns null if the URL failed to parse. Otherwise it returns the partly set-up
            // connection, whose status read in a may throw IOException.
            return conn;
        }
    }


    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        final Map<String, String> headers = new HashMap<String, String>();
        // The loop stops only when both key and value are null. A repeated header name keeps its
        // last value.
        for (int i = 0; conn.getHeaderFieldKey(i) != null || conn.getHeaderField(i) != null; i++) {
            headers.put(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
        }
        return headers;
    }
}
