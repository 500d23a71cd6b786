// Stand-in for the GDT (Tencent) ad SDK: a splash ad that loads as it is made, presents in the container, counts down and dismisses.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long COUNTDOWN = 5000L;
    private static final long TICK = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashADListener listener;
    private long remaining;
    private boolean dismissed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                dismiss();
                return;
            }
            listener.onADTick(remaining);
            remaining -= TICK;
            handler.postDelayed(this, TICK);
        }
    };

    /** Fetches and shows at once; fetchDelay (ms, when above 0) is how long the ad stays before it dismisses. */
    public SplashAD(final Activity activity, final ViewGroup container, final View skipContainer, final String appId, final String posId,
                    SplashADListener listener, final int fetchDelay) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || container == null) {
                    SplashAD.this.listener.onNoAD(new AdError(4001, "appId, posId or container is empty"));
                    return;
                }
                // This stub keeps the ad on screen for fetchDelay ms. In the GDT SDK, fetchDelay
                // instead caps how long the ad may take to load.
                present(activity, container, skipContainer, posId, fetchDelay > 0 ? fetchDelay : COUNTDOWN);
            }
        });
    }

    private void present(Activity activity, ViewGroup container, View skipContainer, String posId, long duration) {
        TextView ad = new TextView(activity);
        ad.setText("GDT ad " + posId + " #0");
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (skipContainer != null) {
            skipContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        listener.onADPresent();
        listener.onADExposure();
        remaining = duration;
        tick.run();
    }

    private void dismiss() {
        handler.removeCallbacks(tick);
        if (!dismissed) {
            dismissed = true;
            listener.onADDismissed();
        }
    }
}
