// Stand-in for the ByteDance downloader's http connection (what Downloader.createConnection returns and
// ChunkDownloader reads). It lives in stubs because the stand-ins use it.
package com.ss.android.socialbase.downloader.speed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpConnection {
    private final HttpURLConnection connection;

    public HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
