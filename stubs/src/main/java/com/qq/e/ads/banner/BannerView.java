// Stand-in for the GDT (Tencent) ad SDK: a banner view that loads an ad for its position, shows it, and refreshes it.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId;
    private final String posId;
    private AbstractBannerADListener listener;
    private int refresh;
    private boolean showClose;
    private int loads;

    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            loadAD();
        }
    };

    /**
     * The ADSize argument is ignored in this stub.
     */
    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        this.refresh = seconds;
        handler.removeCallbacks(reload);
        if (seconds > 0 && getChildCount() > 0) {
            handler.postDelayed(reload, seconds * 1000L);
        }
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        handler.removeCallbacks(reload);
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
                // Instead of fetching an ad, the stub shows a text view labelled with the position
                // and a load counter. It reports receipt and exposure at once.
                show(loads++);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(reload);
    }

    private void show(int index) {
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("GDT ad " + posId + " #" + index);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (showClose) {
            TextView close = new TextView(getContext());
            close.setText("×");
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(reload);
                    removeAllViews();
                    listener.onADClosed();
                }
            });
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        listener.onADReceiv();
        listener.onADExposure();
        if (refresh > 0) {
            handler.postDelayed(reload, refresh * 1000L);
        }
    }
}
