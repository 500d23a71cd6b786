// Stand-in for the ByteDance downloader's helpers (com.ss.android.socialbase.downloader.utils.DownloadUtils).
package com.ss.android.socialbase.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.f.e;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DownloadUtils {
    /** 网络读写出错, 可重试 */
    public static final int ERROR_NETWORK = 1023;
    /** 其他错误 */
    public static final int ERROR_UNKNOWN = 1000;

    /**
     * 在请求头上加上分片的范围(含两端), endOffset <= 0 表示到文件末尾
     */
    public static List<e> addRangeHeader(List<e> headers, String eTag, long startOffset, long endOffset) {
        List<e> result = new ArrayList<e>();
        if (headers != null) {
            result.addAll(headers);
        }
        result.add(new e("Range", "bytes=" + startOffset + "-" + (endOffset > 0 ? String.valueOf(endOffset) : "")));
        if (!TextUtils.isEmpty(eTag)) {
            result.add(new e("If-Range", eTag));
        }
        return result;
    }

    public static void handleException(Throwable throwable) throws DownloadException {
        if (throwable instanceof DownloadException) {
            throw (DownloadException) throwable;
        }
        throw new DownloadException(throwable instanceof IOException ? ERROR_NETWORK : ERROR_UNKNOWN, throwable);
    }

    public static boolean isResponseCodeSuccess(int code) {
        return code >= 200 && code < 300;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
