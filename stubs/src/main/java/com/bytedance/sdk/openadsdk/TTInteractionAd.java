// Stand-in for the TT (ByteDance Pangle) ad SDK: an interstitial ad shown as a dialog over the activity.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TTInteractionAd extends TTAdBase {
    private AdInteractionListener interactionListener;

    TTInteractionAd(AdSlot slot) {
        super(slot, 0);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void showInteractionAd(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("╳");
        close.setGravity(Gravity.END);
        close.setOnClickListener(v -> dialog.dismiss());
        TextView body = new TextView(activity);
        body.setText(title(index) + "\n" + description(index));
        body.setOnClickListener(v -> {
            if (interactionListener != null) interactionListener.onAdClicked();
        });
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        dialog.setOnShowListener(d -> {
            if (interactionListener != null) interactionListener.onAdShow();
        });
        dialog.setOnDismissListener(d -> {
            if (interactionListener != null) interactionListener.onAdDismiss();
        });
        dialog.show();
    }
}
