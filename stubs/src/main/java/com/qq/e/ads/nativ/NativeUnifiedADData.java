// Stand-in for the GDT (Tencent) ad SDK: one unified native ad; once bound to its container (with the ad logo) it reports exposure and clicks.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

public class NativeUnifiedADData extends AdItem {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeADEventListener eventListener;
    private boolean exposed;

    NativeUnifiedADData(String posId, int index, int patternType) {
        super(posId, index, patternType);
    }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
        TextView logo = new TextView(context);
        logo.setText("GDT");
        container.addView(logo, logoParams != null ? logoParams
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onADClicked();
                }
            }
        };
        if (clickViews != null) {
            for (View view : clickViews) {
                view.setOnClickListener(click);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!exposed && eventListener != null) {
                    exposed = true;
                    eventListener.onADExposed();
                }
            }
        });
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        eventListener = null;
    }
}
