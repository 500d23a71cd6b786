/*
 * Device helpers: converting dp to pixels, a cached device identifier, and a JSON description of
 * the device, screen and app. description calls getSerialNo, so the identifier is computed once
 * and then reused.
 */
package com.calvoria.ij.h.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * 设备工具
 */
public class DeUtil {
    private static String serialNo;

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds a positive result to the nearest pixel: 10dp at density 2.75 is 27.5,
        // and adding 0.5 then truncating gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 设备序列号，取不到时由设备信息生成固定的标识
     */
    @SuppressWarnings("deprecation")
    public static synchronized String getSerialNo() {
        // Being synchronized with a null check means the value is computed once per process; later
        // calls return the cached string.
        if (serialNo == null) {
            String serial = Build.SERIAL;
            if (TsUtil.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
                String devId = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                        + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
                // A name-based UUID built from the concatenated build properties, so the same
                // device build gives the same string on every run.
                serial = UUID.nameUUIDFromBytes(devId.getBytes()).toString();
            }
            serialNo = serial;
        }
        return serialNo;
    }

    /**
     * 设备信息
     */
    public static JSONObject description(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("serial_no", getSerialNo());
            json.put("Brand", Build.BRAND);
            json.put("Model", Build.MODEL);
            json.put("Manufacturer", Build.MANUFACTURER);
            json.put("OSVersion", Build.VERSION.RELEASE);
            json.put("SDKInt", Build.VERSION.SDK_INT);
            // With a null context, only the serial and the build fields are written.
            if (context != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                json.put("ScreenWidth", dm.widthPixels);
                json.put("ScreenHeight", dm.heightPixels);
                json.put("Density", dm.density);
                json.put("PackageName", context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    json.put("AppVersion", info.versionName);
                } catch (Exception ex) {
                    NSLog.w("DeUtil", "app version:" + ex.getMessage());
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
