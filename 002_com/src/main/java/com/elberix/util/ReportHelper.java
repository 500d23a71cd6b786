/*
 * Sends ad event reports to the report API. The typed helpers fix the totalType code (0 load, 1
 * click, 2 custom, 3 show, 4 skip) and all lead into reportEvent. reportEvent builds an AdRequest
 * from the SDK config on a new thread and POSTs its string form as JSON, with AdManager's report
 * callback receiving the result.
 */
package com.elberix.util;

import android.util.Log;

import com.ij.f.d.ad.FADConfig;
import com.ij.f.d.ad.FADSDK;
import com.ij.fad.sdk.net.AdManager;
import com.ij.f.d.api.HttpMethod2;
import com.ij.f.d.api.HttpRequest;
import com.ij.ad.data.AdRequest;
import com.ij.ad.data.ReportData;

public final class ReportHelper {

    private static void reportLoad(String position) {
        reportEvent(null, position, 0);
    }

    private static void reportClick(String position) {
        reportEvent(null, position, 1);
    }

    public static void reportCustom(String position, String content) {
        // The config is needed up front because the media code and serial number are copied into
        // the custom payload as well as into the request.
        final FADConfig config = FADSDK.getInstance().getFadConfig();
        if (config == null) {
            Log.e("FADReport", "配置信息未找到", new Exception("FADConfig null"));
            return;
        }
        ReportData data = new ReportData();
        data.mediaCode = config.getMediaCode();
        data.content = content;
        data.serialNo = config.getSerialNo();
        reportEvent(data, position, 2);
    }

    private static void reportShow(String position) {
        reportEvent(null, position, 3);
    }

    private static void reportSkip(String position) {
        reportEvent(null, position, 4);
    }

    public static void reportEvent(final ReportData data, final String position, final int totalType) {
        // Each call starts its own thread, so network work stays off the caller's thread; reports
        // are neither pooled nor ordered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AdRequest request = new AdRequest();
                FADConfig config = FADSDK.getInstance().getFadConfig();
                // With no config the error is logged, but the request is still sent with its
                // default fields and without the payload.
                if (config == null) {
                    Log.e("FADReport", "配置信息未找到", new Exception("FADConfig null"));
                } else {
                    // 媒体素材代码
                    request.mediumCode = config.getMediaCode();
                    // 包名
                    request.packageName = config.getPackageName();
                    // 上报类型 默认为 0-请求;1-点击;2-自定义;
                    request.totalType = totalType;
                    // 位置代码
                    request.positionCode = position;
                    // 序列号
                    request.serialNo = config.getSerialNo();
                    if (data != null) {
                        request.data = data;
                    }
                }
                AdManager adManager = AdManager.getInstance();
                String body = request.toString();
                FADLog.logDebug("FADApiService", "post total:" + body);
                // The base URL comes from the adshow.api.url system property, falling back to a
                // built-in default, with Total appended as the endpoint.
                HttpRequest.Builder builder = new HttpRequest.Builder().url(System.getProperty("adshow.api.url", "http://report.example:8090/api/") + "Total");
                builder.method = HttpMethod2.POST;
                HttpRequest.Builder jsonBuilder = builder.header("Content-Type", "application/json; charset=UTF-8");
                jsonBuilder.body = body;
                HttpRequest.create(jsonBuilder, adManager.reportCallback).execute();
            }
        }).start();
    }
}
