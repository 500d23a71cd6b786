// Stand-in for the TT (ByteDance Pangle) ad SDK: a splash ad, its view counts down on the main looper and then ends.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd extends TTAdBase {
    private static final int SHOW_SECONDS = 5;

    private final Context context;
    private FrameLayout splashView;
    private TextView skipView;
    private AdInteractionListener interactionListener;
    private int secondsLeft = SHOW_SECONDS;
    private boolean finished;

    TTSplashAd(Context context, AdSlot slot) {
        super(slot, 0);
        this.context = context;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public View getSplashView() {
        if (splashView == null) {
            splashView = new FrameLayout(context);
            TextView body = new TextView(context);
            body.setGravity(Gravity.CENTER);
            body.setText(title(index) + "\n" + description(index));
            body.setOnClickListener(v -> {
                if (interactionListener != null) interactionListener.onAdClicked(splashView, interactionType);
            });
            splashView.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            skipView = new TextView(context);
            skipView.setText("Skip " + secondsLeft);
            skipView.setOnClickListener(v -> finish(true));
            splashView.addView(skipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            onShown(splashView, () -> {
                if (interactionListener != null) interactionListener.onAdShow(splashView, interactionType);
                MAIN.postDelayed(tick, 1000);
            });
        }
        return splashView;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (finished || !splashView.isAttachedToWindow()) return;
            secondsLeft--;
            skipView.setText("Skip " + secondsLeft);
            if (secondsLeft <= 0) finish(false);
            else MAIN.postDelayed(this, 1000);
        }
    };

    private void finish(boolean skipped) {
        if (finished) return;
        finished = true;
        MAIN.removeCallbacks(tick);
        if (interactionListener == null) return;
        if (skipped) interactionListener.onAdSkip();
        else interactionListener.onAdTimeOver();
    }
}
