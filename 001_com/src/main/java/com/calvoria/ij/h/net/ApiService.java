/*
 * Shared single client that sends JSON bodies by POST to three endpoints under one base URL. Each
 * method builds a Request with the URL, the JSON content type and the body, then runs it with
 * executeAsync. Only postDeviceInfo hands the outcome to the caller; the other two just log it.
 */
package com.calvoria.ij.h.net;

import android.util.Log;

import com.calvoria.ij.h.util.NSLog;

public class ApiService {
    private final String tag = "ApiService";

    /**
     * Read once, when the singleton is built. The system property "adshow.api.url" replaces the
     * default, and endpoint names are appended directly, so the value needs its trailing slash.
     */
    private final String baseUrl = System.getProperty("adshow.api.url", "http://m.adstats.example:8090/api/");
    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares one
     * baseUrl.
     */
    private static ApiService instance = new ApiService();

    public static ApiService getInstance() {
        return instance;
    }

    private ApiService() {
    }

    public String getWord () {
        return baseUrl;
    }

    public void postDeviceInfo(String deviceInfoJSON, HttpCallback callback) {
        Request.newRequest(new Request.Builder()
                .url(baseUrl + "Device")
                .method(HttpMethod.POST)
                .headers("Content-Type", "application/json; charset=UTF-8")
                .string(deviceInfoJSON), callback).executeAsync();
    }

    public void postTotalInfo(String totalInfoJSON) {
        NSLog.d(tag, "post total:" + totalInfoJSON);
        Request.newRequest(new Request.Builder()
                .url(baseUrl + "Total")
                .method(HttpMethod.POST)
                .headers("Content-Type", "application/json; charset=UTF-8")
                .string(totalInfoJSON), new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                NSLog.d(tag, "post total succ:" + response.getBody());
            }

            @Override
            public void onError(Throwable e) {
                NSLog.d(tag, "post total err:" + e.getMessage());
            }
        }).executeAsync();
    }

    /**
     * Logs through android.util.Log rather than NSLog, so a failed upload here does not go back
     * through NSLog.e's remote reporting.
     */
    public void reportLog(String log) {
        Request.newRequest(new Request.Builder()
                .url(baseUrl + "Logs")
                .method(HttpMethod.POST)
                .headers("Content-Type", "application/json; charset=UTF-8")
                .string(log), new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                Log.d(tag, "report:" + response);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(tag, "report:" + e.getMessage());
            }
        }).executeAsync();
    }
}
