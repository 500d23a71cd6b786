// Stand-in for the GDT (Tencent) ad SDK: one express ad as a view; render() fills it (title and close mark) and plays a video ad as a timed run.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADSize size;
    private TextView title;
    private final VideoOption videoOption;
    private final AdItem data;
    private final NativeExpressAD.NativeExpressADListener listener;
    private NativeExpressMediaListener mediaListener;

    NativeExpressADView(Context context, ADSize size, VideoOption videoOption, String posId, int index, int patternType,
                        NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.size = size;
        this.videoOption = videoOption;
        this.data = new AdItem(posId, index, patternType) {
        };
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
            }
        });
    }

    public AdData getBoundData() {
        return data;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * Draws only the ad title and a close mark in place of the real ad template, and always
     * reports render success and exposure on the next main-thread turn; a video pattern then
     * starts the simulated playback.
     */
    public void render() {
        removeAllViews();
        title = new TextView(getContext());
        title.setText(data.getTitle());
        addView(title, titleParams());
        TextView close = new TextView(getContext());
        close.setText("×");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                listener.onADClosed(NativeExpressADView.this);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRenderSuccess(NativeExpressADView.this);
                listener.onADExposure(NativeExpressADView.this);
                if (data.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                    playVideo();
                }
            }
        });
    }

    public void setAdSize(ADSize size) {
        this.size = size;
        if (title != null) {
            title.setLayoutParams(titleParams());
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        mediaListener = null;
        title = null;
        removeAllViews();
    }

    /**
     * No video plays here. The media callbacks fire in order, and completion comes from a timer
     * set to the fixed 15-second length. If no media listener is set, none of these callbacks
     * fire.
     */
    private void playVideo() {
        if (mediaListener == null) {
            return;
        }
        mediaListener.onVideoInit(this);
        mediaListener.onVideoLoading(this);
        mediaListener.onVideoReady(this, NativeMediaADData.VIDEO_DURATION);
        if (videoOption.getAutoPlayPolicy() == VideoOption.AutoPlayPolicy.NEVER) {
            return;
        }
        mediaListener.onVideoStart(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) {
                    mediaListener.onVideoComplete(NativeExpressADView.this);
                }
            }
        }, NativeMediaADData.VIDEO_DURATION);
    }

    private LayoutParams titleParams() {
        return new LayoutParams(dimension(size == null ? ADSize.FULL_WIDTH : size.getWidth()),
                dimension(size == null ? ADSize.AUTO_HEIGHT : size.getHeight()));
    }

    private int dimension(int dp) {
        if (dp == ADSize.FULL_WIDTH) {
            return LayoutParams.MATCH_PARENT;
        }
        if (dp == ADSize.AUTO_HEIGHT) {
            return LayoutParams.WRAP_CONTENT;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
