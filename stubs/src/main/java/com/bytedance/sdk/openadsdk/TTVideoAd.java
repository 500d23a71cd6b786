// Stand-in for the TT (ByteDance Pangle) ad SDK: the full-screen player the video ads share (plays, completes, closes).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class TTVideoAd extends TTAdBase {
    private static final int VIDEO_SECONDS = 5;

    TTVideoAd(AdSlot slot) {
        super(slot, 0);
    }

    abstract void shown();

    abstract void barClicked();

    abstract void completed();

    abstract void closed(boolean complete);

    abstract void failed();

    // closeAnyTime: the close button is there while playing (a skip) and not only after the end
    void play(Activity activity, final boolean closeAnyTime) {
        if (activity == null || activity.isFinishing()) {
            failed();
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        FrameLayout layout = new FrameLayout(activity);
        final TextView body = new TextView(activity);
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> barClicked());
        layout.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView close = new TextView(activity);
        close.setText("╳");
        close.setVisibility(closeAnyTime ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);
        final int[] left = {VIDEO_SECONDS};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                body.setText(title(index) + "\n" + description(index) + "\n" + left[0] + "s");
                if (left[0]-- > 0) {
                    MAIN.postDelayed(this, 1000);
                } else {
                    close.setVisibility(View.VISIBLE);
                    completed();
                }
            }
        };
        dialog.setOnShowListener(d -> {
            shown();
            tick.run();
        });
        dialog.setOnDismissListener(d -> {
            MAIN.removeCallbacks(tick);
            closed(left[0] < 0);
        });
        dialog.show();
    }
}
