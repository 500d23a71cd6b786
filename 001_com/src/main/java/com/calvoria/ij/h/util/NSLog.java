/*
 * Wraps android.util.Log and adds the fixed suffix "1.1.8" to every tag. d and w print only when
 * ADShow.isDebug() returns true, i prints unconditionally, and e both prints and uploads the
 * message as JSON through ApiService.reportLog on a new thread.
 */
package com.calvoria.ij.h.util;

import android.util.Log;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.net.ApiService;

import org.json.JSONObject;

public class NSLog {

    /**
     * Runs on its own thread. Any exception while building the JSON or sending it is printed and
     * dropped there, so a failed upload does not reach the caller of e.
     */
    private static void reportLogRemotely(String logMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject logObj = new JSONObject();
                    logObj.put("MediumCode", ADShow.MediumCode);
                    logObj.put("serial_no", DeUtil.getSerialNo());
                    logObj.put("Description", logMsg);
                    logObj.put("LogTime", TsUtil.formatDate());

                    ApiService.getInstance().reportLog(logObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void d(String tag, String msg) {
        if (ADShow.isDebug()) {
            Log.d(tag + "1.1.8", msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        // The throwable's string form is appended straight after msg in the uploaded text, e.g.
        // tag "Ad" and msg "fail" give "Ad1.1.8>>failjava.lang.Exception".
        Log.e(tag + "1.1.8", msg, e);
        // 远程上报
        reportLogRemotely(tag + "1.1.8" + ">>" + msg + e);
    }

    public static void i(String tag, String msg) {
        Log.i(tag + "1.1.8", msg);
    }

    public static void w(String tag, String msg) {
        if (ADShow.isDebug()) {
            Log.w(tag + "1.1.8", msg);
        }
    }

}
