/*
 * Runs one blocking HTTP exchange described by a Builder and hands the result to a
 * ResponseCallback. execute opens the connection, applies the headers and an optional POST body,
 * reads the whole response or error body as UTF-8 text, and always disconnects. Any exception
 * along the way goes to onFailure; otherwise onResponse receives the status code and body.
 */
package com.ij.f.d.api;

import com.ij.fad.sdk.net.HttpResponse;
import com.ij.fad.sdk.net.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次HTTP请求, execute() 在当前线程执行并把结果交给回调
 */
public final class HttpRequest {
    private final Builder builder;
    private final ResponseCallback callback;

    private HttpRequest(Builder builder, ResponseCallback callback) {
        this.builder = builder;
        this.callback = callback;
    }

    public static HttpRequest create(Builder builder, ResponseCallback callback) {
        return new HttpRequest(builder, callback);
    }

    /**
     * Blocks the calling thread until the response is read or fails.
     */
    public void execute() {
        HttpResponse response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
            try {
                // Fixed 10-second limits for both connecting and reading.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod(builder.method.name());
                for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // A body set on a GET is not sent.
                if (builder.body != null && builder.method == HttpMethod2.POST) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(builder.body.getBytes("UTF-8"));
                    out.close();
                }
                int code = connection.getResponseCode();
                // Status 400 and above read the error stream, so a 404 still yields an
                // HttpResponse with its body rather than an exception. A null error stream gives
                // an empty body.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response = new HttpResponse(code, in == null ? "" : read(in));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        // Called outside the try, so an exception thrown by onResponse is not routed to onFailure.
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding the whole buffer at once keeps a multi-byte character split across two chunks
        // intact.
        return out.toString("UTF-8");
    }

    public static final class Builder {
        public String url;
        /**
         * GET unless changed; the Builder sets method and body only through these public fields.
         */
        public HttpMethod2 method = HttpMethod2.GET;
        public String body;
        /**
         * Keeps insertion order; setting the same name again replaces the earlier value.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
