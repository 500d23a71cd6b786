/*
 * Builds and sends one HTTP request over HttpURLConnection. A Builder collects the url, method,
 * headers, query parameters and body. execute opens the connection, applies these settings and
 * returns a Response with the code, message and body text. executeAsync runs execute on a new
 * thread and reports to the optional callback.
 */
package com.calvoria.ij.h.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP请求(HttpURLConnection)
 */
public class Request {
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 15000;

    private final Builder builder;
    private final HttpCallback callback;

    private Request(Builder builder, HttpCallback callback) {
        this.builder = builder;
        this.callback = callback;
    }

    /**
     * Without a callback, executeAsync still runs, but its result and any error are discarded.
     */
    public static Request newRequest(Builder builder) {
        return new Request(builder, null);
    }

    public static Request newRequest(Builder builder, HttpCallback callback) {
        return new Request(builder, callback);
    }

    /**
     * 同步执行
     */
    public Response execute() throws IOException {
        // buildUrl throws an IOException when no url was set, before any connection is opened.
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl()).openConnection();
        try {
            conn.setRequestMethod(builder.method.name());
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written only for POST and is ignored for GET. Fixed-length streaming sends
            // the UTF-8 byte count as the content length instead of buffering the body.
            if (builder.body != null && builder.method == HttpMethod.POST) {
                byte[] data = builder.body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            // Status codes of 400 and above read the error stream. A 404 therefore still produces
            // a Response with its error body, instead of an IOException from getInputStream.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Response(code, conn.getResponseMessage(), read(is));
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect();
        }
    }

    /**
     * 后台线程执行，结果交给回调
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = execute();
                } catch (Throwable e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onComplete(response);
                }
            }
        }).start();
    }

    private String buildUrl() throws IOException {
        if (builder.url == null) {
            throw new IOException("url is null");
        }
        if (builder.params.isEmpty()) {
            return builder.url;
        }
        StringBuilder buf = new StringBuilder(builder.url);
        // An existing "?" switches the separator to "&". For example, url "base?x=1" with params
        // a=1 and b="c d" gives "base?x=1&a=1&b=c+d", because URLEncoder turns a space into "+".
        buf.append(builder.url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> param : builder.params.entrySet()) {
            if (!first) {
                buf.append('&');
            }
            first = false;
            buf.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return buf.toString();
    }

    private static String read(InputStream is) throws IOException {
        // A null stream, which getErrorStream can return, reads as an empty body.
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are collected in full and decoded as UTF-8 once, so a multi-byte character
            // split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    public static class Builder {
        private String url;
        private HttpMethod method = HttpMethod.GET;
        /**
         * Insertion order is kept, so headers and query parameters are sent in the order they were
         * added. Adding the same name again replaces the earlier value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> params = new LinkedHashMap<>();
        /**
         * Ignored unless the method is POST.
         */
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder headers(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * 查询参数，拼接在url上
         */
        public Builder params(String name, String value) {
            params.put(name, value);
            return this;
        }

        /**
         * 请求体(POST)
         */
        public Builder string(String body) {
            this.body = body;
            return this;
        }
    }
}
