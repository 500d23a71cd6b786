// Stand-in for the TT SDK's com.bytedance.sdk.openadsdk.util.PrefetchHelper: fetches urls ahead on a background thread.
package com.bytedance.sdk.openadsdk.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PrefetchHelper {

    public interface PrefetchListener {
        void onSuccess();

        void onError(String error);
    }

    public static void prefetch(String key, final String[] urls, final PrefetchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        int code = conn.getResponseCode();
                        if (code < 200 || code >= 300) {
                            listener.onError("prefetch " + url + ": http " + code);
                            return;
                        }
                        InputStream in = conn.getInputStream();
                        byte[] buf = new byte[8192];
                        while (in.read(buf) != -1) {
                        }
                        in.close();
                        conn.disconnect();
                    } catch (Exception e) {
                        listener.onError("prefetch " + url + ": " + e);
                        return;
                    }
                }
                listener.onSuccess();
            }
        }, "prefetch-" + key).start();
    }
}
