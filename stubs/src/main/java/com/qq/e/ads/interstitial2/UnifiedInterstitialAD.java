// Stand-in for the GDT (Tencent) ad SDK: a unified interstitial ad, loaded for its position and shown in a dialog.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String appId;
    private final String posId;
    private UnifiedInterstitialADListener listener;
    private int loads;
    private String title;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(4001, "appId or posId is empty"));
                    return;
                }
                title = "GDT ad " + posId + " #" + loads++;
                listener.onADReceive();
            }
        });
    }

    public void show() {
        show(activity);
    }

    public void show(Activity host) {
        showAsPopupWindow(host);
    }

    public void showAsPopupWindow() {
        showAsPopupWindow(activity);
    }

    public void showAsPopupWindow(Activity host) {
        if (title == null || host == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        FrameLayout content = new FrameLayout(host);
        TextView ad = new TextView(host);
        ad.setText(title);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onADClicked();
                    listener.onADLeftApplication();
                }
            }
        });
        content.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(host);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        final Dialog shown = new Dialog(host);
        shown.setContentView(content);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onADClosed();
                }
            }
        });
        dialog = shown;
        title = null;
        shown.show();
        if (listener != null) {
            listener.onADOpened();
            listener.onADExposure();
        }
    }

    private void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        listener = null;
        close();
        handler.removeCallbacksAndMessages(null);
        dialog = null;
    }
}
