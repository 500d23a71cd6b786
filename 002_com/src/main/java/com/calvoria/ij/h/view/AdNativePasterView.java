/*
 * Abstract base for a frame layout that shows a paster media ad; subclasses fill in content, bind
 * the media data and control playback. The base supplies a shared countdown loop that polls adData
 * every 500ms and writes the remaining seconds into mTextCountDown, plus two background drawables
 * and named-id lookup. Subclasses must set adData, duration and mTextCountDown before posting
 * countDown to tikTokHandler, and call releaseCountDown to stop it.
 */
package com.calvoria.ij.h.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.elberix.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * 用户自行实现MediaView,用户自己根据需求来实现不同的样式,展示即可
 */

public abstract class AdNativePasterView extends FrameLayout {

    /**
     * Created with no looper argument, so posted ticks run on the thread that built the view.
     */
    protected final Handler tikTokHandler = new Handler();
    protected Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // When adData is set, mTextCountDown must be non-null, or the tick throws.
            if (adData != null) {
                currentPosition = adData.getCurrentPosition();
                long time = currentPosition;
                // If the position has not moved since the last tick while the ad reports playing,
                // playback is treated as stalled and loading text is shown.
                if (oldPosition == time && adData.isPlaying()) {
                    mTextCountDown.setTextColor(Color.WHITE);
                    mTextCountDown.setText("加载中...");
                } else {
                    mTextCountDown.setTextColor(Color.WHITE);
                    // Milliseconds are rounded to whole seconds: with duration 15000 and position
                    // 12400, 2600/1000.0 is 2.6, so 3 is shown.
                    long s = Math.round((duration - time) / 1000.0);
                    mTextCountDown.setText(String.format(countDownFormat, s + ""));
                }
                oldPosition = time;
                // The loop reposts itself only while playing, so it ends on pause or completion.
                // Nothing in this class posts it again.
                if (adData.isPlaying()) {
                    tikTokHandler.postDelayed(countDown, 500);
                }
            }
        }
    };
    protected long currentPosition;
    protected long oldPosition;
    /**
     * Total ad length in milliseconds; the countdown is this minus the current position, so it
     * must be set before ticks start.
     */
    protected long duration;
    protected boolean autoPlay;
    protected boolean isPause;
    protected AQuery mAQuery;
    public TextView mTextCountDown;
    protected int delayShowClosed;
    public TextView buttonView;
    private static final String countDownFormat = "倒计时:%s ";
    protected boolean useDefaultController;
    protected NativeMediaADData adData;
    protected ADNativeMediaPasterListener listener;

    public AdNativePasterView(Context context) {
        super(context);
    }

    public AdNativePasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 用户需要自行实现下方的几个方法
     */
    public abstract void setImages(List<String> images);

    public abstract void setBigImage(String bigImage);

    public abstract void setMediaImage(String cover);

    public abstract void bindMediaView(NativeMediaADData adData, boolean autoPlay, boolean volumeOn, boolean useDefaultController, ADNativeMediaPasterListener listener);

    public abstract void setMediaViewLayoutParams(int orientation);

    public abstract void playStop();

    public abstract void playResume();

    public abstract void setDelayShowClosed(int delayShowClosed);

    protected int getResId(String idName) {
        return ResourceFinder.getInstance(getContext()).getViewId(idName);
    }

    protected GradientDrawable getDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#A0888888"));
        gd.setCornerRadius(dip2px(getContext(), 14));
        return gd;
    }

    protected GradientDrawable getRoundDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#80000000"));
        gd.setCornerRadius(dip2px(getContext(), 45));
        return gd;
    }

    /**
     * Removes any pending tick from the handler, which stops the loop.
     */
    protected void releaseCountDown() {
        if (tikTokHandler != null && countDown != null) {
            tikTokHandler.removeCallbacks(countDown);
        }
    }

    protected static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
