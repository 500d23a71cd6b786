/*
 * Builds an ad request for one position code and sends it by POST to the ad API on a new
 * background thread. The caller gets an AdRequestHandle, which passes the answer to the caller's
 * callback on the main thread. requestAd is static and does not need getInstance(). The singleton
 * only carries reportCallback, a shared callback that logs the outcome of report calls.
 */
package com.ij.fad.sdk.net;

import com.elberix.util.FADLog;
import com.ij.ad.data.AdRequest;
import com.ij.f.d.ad.FADConfig;
import com.ij.f.d.ad.FADSDK;
import com.ij.f.d.api.HttpMethod2;
import com.ij.f.d.api.HttpRequest;

/**
 * FAD 广告接口: 请求广告位的广告, 上报的应答
 */
public final class AdManager {
    private static final String TAG = "FADApiService";
    private static AdManager instance;

    // 上报接口的应答
    public final ResponseCallback reportCallback = new ResponseCallback() {
        @Override
        public void onResponse(HttpResponse response) {
            FADLog.logDebug(TAG, "post total succ:" + response.body);
        }

        @Override
        public void onFailure(Throwable error) {
            FADLog.logDebug(TAG, "post total err:" + error.getMessage());
        }
    };

    private AdManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * 请求广告位的广告, 应答在主线程交给回调
     *
     * @param posId    广告位代码
     * @param callback 回调
     * @return 可取消的请求
     */
    public static AdRequestHandle requestAd(String posId, ResponseCallback callback) {
        final AdRequest request = new AdRequest();
        final FADConfig config = FADSDK.getInstance().getFadConfig();
        // Without a config the request still goes out, with only positionCode set and the other
        // fields left at their AdRequest defaults.
        if (config != null) {
            request.mediumCode = config.getMediaCode();
            request.packageName = config.getPackageName();
            request.serialNo = config.getSerialNo();
        }
        request.positionCode = posId;
        // The base comes from the adshow.api.url system property and "Ad" is appended directly, so
        // a property value needs its trailing slash to form the path.
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(System.getProperty("adshow.api.url", "http://report.example:8090/api/") + "Ad")
                .header("Content-Type", "application/json; charset=UTF-8");
        builder.method = HttpMethod2.POST;
        builder.body = request.toString();
        FADLog.logDebug(TAG, "request ad:" + builder.body);
        // The handle serves as the HTTP callback and as the caller's cancel token at once.
        final AdRequestHandle handle = new AdRequestHandle(callback);
        final HttpRequest httpRequest = HttpRequest.create(builder, handle);
        // Each call starts its own thread, so requestAd returns before the request is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpRequest.execute();
            }
        }).start();
        return handle;
    }
}
