/*
 * Sends a blocking GET or POST through AQuery and reports the outcome to the listener. On status
 * 200 the listener gets the response body as a string. On any other status it gets an exception
 * built from the status text.
 */
package com.bytedance.sdk.openadsdk.downloadnew.http;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bytedance.sdk.openadsdk.core.AppGlobals;
import com.ss.android.a.a.a.c;
import com.ss.android.a.a.a.g;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 封装 AQuery 所负责的 post，get 实现
 */
public class AQueryHttpClient implements c {
    private final WeakReference<Context> contextRef;


    public AQueryHttpClient(Context context) {
        contextRef = new WeakReference<>(context);
    }


    @Override
    public void a(String method, String url, Map<String, Object> params, final g listener) {
        // Each call builds its own AQuery on the application-wide context from AppGlobals.
        final AQuery mAQuery = new AQuery(AppGlobals.getContext());
        final AjaxCallback<String> cb = new AjaxCallback<String>();
        cb.url(url).type(String.class);


        // A null method throws NullPointerException here. Any value other than exactly "GET" or
        // "POST" is sent as GET; for example, "post" in lowercase becomes GET.
        switch (method) {
            case "GET":
                cb.method(AQuery.METHOD_GET);
                break;
            case "POST":
                cb.method(AQuery.METHOD_POST);
                break;
            default:
                cb.method(AQuery.METHOD_GET);
                break;
        }


        // A null or empty map sends no parameters.
        if (params != null && !params.isEmpty()) {
            cb.params(params);
        }


        // sync blocks the calling thread until the request finishes, so the status and result read
        // below are final.
        mAQuery.sync(cb);


        AjaxStatus status = cb.getStatus();
        // Only exactly 200 counts as success; for example, a 204 or 304 takes the error branch.
        if (status.getCode() == 200) {
            if (listener != null)
                listener.a(cb.getResult());
        } else {
            if (listener != null) {
                // Uses the status message and falls back to the error text when the message is
                // null or empty.
                String errorMsg = TextUtils.isEmpty(status.getMessage()) ? status.getError() : status.getMessage();
                listener.a(new Exception(errorMsg));
            }
        }
    }
}
