// Stand-in for the GDT (Tencent) ad SDK: a reward video, loaded for a position and shown in a dialog that rewards when the video has run.
package com.qq.e.ads.rewardvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private static final long VIDEO_DURATION = 15000L;
    private static final long VALID_FOR = 30 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String appId;
    private final String posId;
    private final RewardVideoADListener listener;
    private int loads;
    private String title;
    private boolean shown;
    private long expireTimestamp;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Creates a titled ad locally instead of fetching and caching a video, and reports load and
     * cache back to back.
     */
    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onError(new AdError(4001, "appId or posId is empty"));
                    return;
                }
                title = "GDT ad " + posId + " #" + loads++;
                shown = false;
                expireTimestamp = SystemClock.elapsedRealtime() + VALID_FOR;
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    /** Expiry of the loaded ad on the SystemClock.elapsedRealtime() clock. */
    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    /**
     * Shows a full-screen dialog with the title text in place of a video. Reward and completion
     * fire after a fixed 15-second timer, and the close mark appears only at that point.
     */
    public void showAD() {
        if (title == null || shown || SystemClock.elapsedRealtime() >= expireTimestamp) {
            listener.onError(new AdError(5002, "no loaded ad to show"));
            return;
        }
        shown = true;
        FrameLayout content = new FrameLayout(context);
        TextView video = new TextView(context);
        video.setText(title);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClick();
            }
        });
        content.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final TextView close = new TextView(context);
        close.setText("×");
        close.setVisibility(View.GONE);
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onADClose();
            }
        });
        dialog.show();
        listener.onADShow();
        listener.onADExpose();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onReward();
                listener.onVideoComplete();
                close.setVisibility(View.VISIBLE);
            }
        }, VIDEO_DURATION);
    }
}
