// Stand-in for the GDT (Tencent) ad SDK: one native ad that may be a video; plays (as a timed run) in the MediaView it is bound to.
package com.qq.e.ads.nativ;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.qq.e.comm.constants.AdPatternType;

public class NativeMediaADData extends AdItem {
    static final long VIDEO_DURATION = 15000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeMediaAD.NativeMediaADListener listener;
    private MediaListener mediaListener;
    private MediaView mediaView;
    private boolean exposed;
    private boolean videoLoaded;
    private boolean playing;
    private boolean volumeOn;
    private long played;
    private long startedAt;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            playing = false;
            played = VIDEO_DURATION;
            if (mediaListener != null) {
                mediaListener.onVideoComplete();
            }
        }
    };

    NativeMediaADData(String posId, int index, int patternType, NativeMediaAD.NativeMediaADListener listener) {
        super(posId, index, patternType);
        this.listener = listener;
    }

    public boolean isVideoAD() {
        return getAdPatternType() == AdPatternType.NATIVE_VIDEO;
    }

    /**
     * Marks the video as loaded on the next main-thread turn without downloading anything.
     */
    public void preLoadVideo() {
        if (!isVideoAD()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoLoaded = true;
                listener.onADVideoLoaded(NativeMediaADData.this);
            }
        });
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void onExposured(View view) {
        if (!exposed && view != null) {
            exposed = true;
            listener.onADExposure(this);
        }
    }

    public void onClicked(View view) {
        listener.onADClicked(this);
    }

    /**
     * Puts only a title text into the MediaView. useDefaultController is ignored, so no player
     * controls appear.
     */
    public void bindView(MediaView view, boolean useDefaultController) {
        mediaView = view;
        view.removeAllViews();
        TextView video = new TextView(view.getContext());
        video.setText(getTitle());
        view.addView(video);
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * No video plays here. Playback is a main-thread timer over a fixed 15-second length, and it
     * resumes from the stored position after stop().
     */
    public void play() {
        if (!isVideoAD() || mediaView == null || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (played >= VIDEO_DURATION) {
            played = 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null && playing) {
                    if (played == 0) {
                        mediaListener.onVideoReady(VIDEO_DURATION);
                    }
                    mediaListener.onVideoStart();
                }
            }
        });
        handler.postDelayed(complete, VIDEO_DURATION - played);
    }

    public void stop() {
        if (!playing) {
            return;
        }
        handler.removeCallbacks(complete);
        played = getCurrentPosition();
        playing = false;
        if (mediaListener != null) {
            mediaListener.onVideoPause();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        long position = playing ? played + SystemClock.uptimeMillis() - startedAt : played;
        return (int) Math.min(position, VIDEO_DURATION);
    }

    /**
     * Stored but never applied, since this stub plays no audio.
     */
    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }

    /** Plays the video while its view is on screen and pauses it when scrolled away. */
    public void onScroll(int position, View scrollView) {
        if (mediaView == null || !videoLoaded) {
            return;
        }
        boolean visible = mediaView.getGlobalVisibleRect(new Rect());
        if (visible && !playing) {
            play();
        } else if (!visible && playing) {
            stop();
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        mediaListener = null;
        if (mediaView != null) {
            mediaView.removeAllViews();
            mediaView = null;
        }
    }
}
