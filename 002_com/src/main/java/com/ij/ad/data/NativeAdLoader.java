/*
 * Requests one native ad for a position id through AdManager and delivers it to a
 * FADNativeListener as a one-element list. loadCallback checks the HTTP status and then the body's
 * own StatusCode. It maps the Data object onto a NativeAdData that shares the loader's weak
 * Activity reference and position id, then calls reportLoaded. Failures go to reportError, and a
 * missing Data object to reportNoAd. No Activity liveness check happens at load time; NativeAdData
 * makes that check on click.
 */
package com.ij.ad.data;

import android.app.Activity;
import android.util.Log;

import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;
import com.ij.fad.sdk.net.AdManager;
import com.ij.fad.sdk.net.AdRequestHandle;
import com.ij.fad.sdk.net.HttpResponse;
import com.ij.fad.sdk.net.ResponseCallback;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NativeAdLoader {
    public final String logTag = NativeAdLoader.class.getSimpleName();
    public AdRequestHandle requestHandle;
    public String posId;
    /**
     * Holds the adCount passed to loadNative.
     */
    public int loadState = 1;
    private WeakReference<Activity> activityRef;
    private String extraCode;
    private FADNativeListener listener;
    private AdManager adManager = AdManager.getInstance();

    public ResponseCallback loadCallback = new ResponseCallback() {
        @Override
        public final void onResponse(HttpResponse response) {
            // The HTTP status is checked first, then the StatusCode inside the body; any other
            // code goes to reportError.
            if (response.statusCode == 200) {
                String body = response.body;
                try {
                    FADLog.logDebug(logTag, "load fad:" + body);
                    JSONObject data = new JSONObject(body);
                    int statusCode = data.getInt("StatusCode");
                    if (statusCode == 200) {
                        JSONObject inf = data.getJSONObject("Data");
                        if (inf == null) {
                            reportNoAd();
                            return;
                        }
                        // All eight keys are required; a missing one throws and is reported as a
                        // parse error.
                        NativeAdData adData = new NativeAdData();
                        adData.actionType = inf.getInt("ActionType");
                        adData.actionUrl = inf.getString("ActionUrl");
                        adData.code = inf.getString("AdCode");
                        adData.desc = inf.getString("AdDesc");
                        adData.iconUrl = inf.getString("IconUrl");
                        adData.imgUrl = inf.getString("ImgUrl");
                        adData.title = inf.getString("Title");
                        adData.adType = inf.getInt("AdType");
                        adData.activityRef = activityRef;
                        adData.posId = posId;
                        // The list holds exactly one ad.
                        List<FADNativeDataRef> dataList = new ArrayList<FADNativeDataRef>();
                        dataList.add(adData);

                        // Event 1 is reported before the listener's onADLoaded.
                        ReportHelper.reportEvent(null, posId, 1);
                        reportLoaded(dataList);
                    } else {
                        reportError(statusCode, data.getString("MsgInfo"));
                    }
                } catch (Exception e) {
                    // Also catches exceptions thrown by the listener callbacks made inside the
                    // try.
                    Log.e(logTag, "解析body[" + body + "]失败", e);
                    reportError(-1, "parse fad error");
                }
                return;
            }
            reportError(-1, "load fad error");
        }

        @Override
        public final void onFailure(Throwable error) {
            error.printStackTrace();
            reportError(-1, "load fad failure");
            // Cleared so the next loadNative has nothing to cancel.
            requestHandle = null;

        }
    };

    public NativeAdLoader(Activity activity, String extraCode, String posId, FADNativeListener listener) {
        activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;
        this.extraCode = extraCode;
        this.posId = posId;
    }

    /**
     * adCount is stored in loadState only; the request carries just posId and the callback. A
     * blank posId is rejected before any previous request is cancelled.
     */
    private void loadNative(int adCount) {
        loadState = adCount;
        if (posId == null || posId.trim().length() == 0) {
            reportError(-1, "pos id is null");
            return;
        }
        if (requestHandle != null) {
            requestHandle.cancel();
            requestHandle = null;
        }
        FADLog.logDebug(logTag, "load fad native begin");
        ReportHelper.reportEvent(null, posId, 0);
        requestHandle = AdManager.requestAd(posId, loadCallback);
    }

    public final void reportError(int code, String msg) {
        if (listener != null) {
            // The first listener argument is passed as null here.
            listener.onADError(null, new FADError(code, msg));
        }
        ReportHelper.reportCustom(posId, msg);
        Log.e(logTag, msg, new Exception(msg));
    }

    private void reportNoAd() {
        if (listener != null) {
            // A missing Data object is reported through onNoAD with code 5004 rather than through
            // onADError.
            listener.onNoAD(new FADError(5004, "no fad"));
        }
        ReportHelper.reportCustom(posId, "no fad");
        Log.e(logTag, "no fad", new Exception("no fad"));
    }

    private void reportLoaded(List<FADNativeDataRef> dataList) {
        if (listener != null) {
            listener.onADLoaded(dataList);
        }
        FADLog.logDebug(logTag, "load fad native success");
    }
}
