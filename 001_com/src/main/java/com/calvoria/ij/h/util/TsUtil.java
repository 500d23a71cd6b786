/*
 * Static helpers for the ad code: activity liveness checks, toasts, a timestamp string, Chinese
 * status labels for native ad buttons taken from the ad SDK's app status codes, platform display
 * names, random picks, and re-indexing of position maps.
 */
package com.calvoria.ij.h.util;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TsUtil {
    public static boolean isValidActivity(Activity activity) {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices are judged by
        // null and isFinishing alone.
        return !(activity == null || activity.isFinishing()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Builds a new formatter on each call, using the default locale and time zone, and gives local
     * time as year-month-day hours:minutes:seconds.
     */
    public static String formatDate() {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf =new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    /**
     * Maps an app status code to a short label. The codes 0, 1, 2, 4, 8 and 16 each have their own
     * text; any other value falls back to the browse label.
     */
    public static String getNativeADSts(int appStatus) {
        String status;
        switch (appStatus) {
            case 1:
                status = "启动";
                break;
            case 0:
                status = "下载";
                break;
            case 2:
                status = "更新";
                break;
            case 4:
                status = "下载中";
                break;
            case 8:
                status = "安装";
                break;
            case 16:
                status = "下载失败";
                break;
            default:
                status = "浏览";
                break;
        }
        return status;
    }

    /**
     * Null data yields a placeholder, and a non-app ad yields a details label. For apps, status 4
     * adds the progress when it is above zero: progress 37 gives "下载中37%", while progress 0 gives
     * plain "下载中".
     */
    public static String getNativeADSts(NativeADDataRef data) {
        String status;
        if (data == null) {
           status = "……";
        } else if (!data.isAPP()) {
            status = "查看详情";
        } else {
            switch (data.getAPPStatus()) {
                case 1:
                    status = "点击启动";
                    break;
                case 0:
                    status = "点击下载";
                    break;
                case 2:
                    status = "点击更新";
                    break;
                case 4:
                    if (data.getProgress() > 0) {
                        status = "下载中" + data.getProgress() + "%";
                    } else {
                        status = "下载中";
                    }
                    break;
                case 8:
                    status = "下载完成";
                    break;
                case 16:
                    status = "下载失败,点击重试";
                    break;
                default:
                    status = "查看详情";
                    break;
            }

        }
        return status;
    }

    /**
     * Unlike the overload above, data must not be null, because isAPP is called on it at once.
     * Status 4 shows only the number, e.g. progress 37 gives "37%".
     */
    public static String getNativeADSts(NativeMediaADData data) {
        String status;
        if (!data.isAPP()) {
            status = "浏览";
        } else {
            switch (data.getAPPStatus()) {
                case 1:
                    status = "启动";
                    break;
                case 0:
                    status = "下载";
                    break;
                case 2:
                    status = "更新";
                    break;
                case 4:
                    status = data.getProgress() + "%";
                    break;
                case 8:
                    status = "安装";
                    break;
                case 16:
                    status = "下载失败，重新下载";
                    break;
                default:
                    status = "浏览";
                    break;
            }
        }
        return status;
    }

    /**
     * Ids 1 to 4 map to display names; any other id gives an empty string.
     */
    public static String platformName(int platformId) {
        switch (platformId) {
            // 1-广点通
            case 1:
                return "广点通";
            // 2-今日头条
            case 2:
                return "头条";
            // 3-google
            case 3:
                return "谷歌";
            // 4-自有广告
            case 4:
                return "FAD";
            default:
                return "";
        }
    }

    /**
     * Uses the same liveness guard as isValidActivity, so no toast is raised on a finishing or
     * destroyed activity.
     */
    public static void showToast(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!activity.isDestroyed()) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    // 随机数
    public static int radmon(int start, int end) {
        // end must be positive, because nextInt(end) throws otherwise. tmp lies in [0, end-1] and
        // is then folded into the span: start 3 and end 5 give tmp 0..4, tmp % 3 gives 0..2, and
        // adding 3 gives 3..5.
        Random rand = new Random();
        int tmp = rand.nextInt(end);
        return tmp % (end - start + 1) + start;
    }


    public static int radmonWithRang() {
        Random rand = new Random();
        int size = 10;
        int tmp = Math.abs(rand.nextInt(size));

        // Six of the ten entries are 1, so the method returns 1 with probability 6/10 and 0 with
        // probability 4/10.
        int[] rang = {0, 0, 1, 1, 1, 1, 0, 1, 1, 0};

        return rang[tmp];
    }

    // 移除 removed 位置后：其后的位置前移一位
    public static <T> Map<Integer, T> shiftPositions(Map<Integer, T> positions, int removed) {
        // Builds a new map and leaves the input untouched. The entry at removed is dropped and
        // higher keys move down by one, e.g. {0:a, 2:b, 3:c} with removed 2 gives {0:a, 2:c}.
        Map<Integer, T> shifted = new HashMap<>();
        for (Map.Entry<Integer, T> entry : positions.entrySet()) {
            int key = entry.getKey();
            if (key < removed) {
                shifted.put(key, entry.getValue());
            } else if (key > removed) {
                shifted.put(key - 1, entry.getValue());
            }
        }
        return shifted;
    }
}
