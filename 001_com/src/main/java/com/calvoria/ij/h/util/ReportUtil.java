/*
 * Sends ad-event statistics. Each public method picks a totalType code (0 request, 1 request
 * success, 2 request error, 3 exposure, 4 click) and calls postReport, which builds a ReportRecord
 * on a new thread and passes its string form to ApiService.postTotalInfo. The medium code is read
 * from the default SharedPreferences key "AD_MediumCode" when first needed and cached in a static
 * field that all calls share.
 */
package com.calvoria.ij.h.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvoria.ad.ReportDetail;
import com.calvoria.ad.ReportRecord;
import com.calvoria.ij.h.net.ApiService;

@SuppressWarnings("unused")
public class ReportUtil {

    /**
     * Stays empty until a call with a non-null context finds a stored value. While the stored
     * value is empty, the lookup repeats on each call.
     */
    private static String mediumCode = "";
    /**
     * A null context is tolerated: the medium code is not loaded and packageName is sent as null.
     * Among the callers shown, only reportRequestError passes a detail; the others pass null, so
     * no detail is attached.
     */
    private static void postReport(final Context context, final ReportDetail detail, final int platformId,
                                   final int positionType, final String posKey,final int totalType) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TsUtil.isEmpty(mediumCode) && context != null) {
                    SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    mediumCode = sharedPreference.getString("AD_MediumCode", "");
                }
                ReportRecord record = new ReportRecord();
                record.mediumCode = mediumCode;
                record.packageName = context != null ? context.getPackageName() : null;

                // 查看广告播放行为
                record.totalType = totalType;
                // 广告位
                record.positionCode = posKey;
                record.positionType = positionType;
                // 标示投放广告的平台, 1-广点通, 2-头条，3-谷歌，4-自身广告
                record.adPlatform = platformId;
                record.serialNo = DeUtil.getSerialNo();

                if (detail != null) {
                    record.detail = detail;
                }

                ApiService.getInstance().postTotalInfo(record.toString());
            }
        }).start();
    }

    // 发送点击事件
    public static void reportClick(Context context, int platformId, int positionType, String posKey) {
        postReport(context, null, platformId, positionType, posKey, 4);
    }

    // 发送曝光事件
    public static void reportExposured(Context context, int platformId, int positionType, String posKey) {
        postReport(context, null, platformId, positionType, posKey, 3);
    }

    // 发送请求广告的事件
    public static void reportRequest(Context context, int platformId, int positionType, String posKey) {
        postReport(context, null, platformId, positionType, posKey, 0);
    }

    // 发送请求错误的事件
    public static void reportRequestError(final Context context, final int platformId,
                                          final int positionType, final String posKey, String description) {
        // Done on the calling thread here, because the detail must carry the medium code before
        // postReport starts its thread.
        if (TsUtil.isEmpty(mediumCode) && context != null) {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            mediumCode = sharedPreference.getString("AD_MediumCode", "");
        }
        // The detail repeats the medium code and serial number and adds the error description.
        ReportDetail detail = new ReportDetail();
        detail.mediumCode = mediumCode;
        detail.description = description;
        detail.serialNo = DeUtil.getSerialNo();

        postReport(context, detail, platformId, positionType, posKey, 2);
    }

    // 请求成功的事件
    public static void reportRequestSucc(Context context, int platformId, int positionType, String posKey) {
        postReport(context, null, platformId, positionType, posKey, 1);
    }
}
