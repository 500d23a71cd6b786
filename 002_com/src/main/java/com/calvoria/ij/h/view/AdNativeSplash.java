/*
 * Shows a full-screen splash image with a logo in the bottom-right corner and an optional skip
 * view that counts down. Loading the image through setImage starts the countdown, but only if
 * setSkipView has already supplied the skip view. When the count runs out or the skip view is
 * tapped, the dismissed flag stops further ticks and the listener's onDismissed is called.
 */
package com.calvoria.ij.h.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADSplashListener;
import com.elberix.util.ResourceFinder;

public class AdNativeSplash extends RelativeLayout {
    public ImageView imageView;
    private ImageView logoView;
    private AQuery aQuery;
    private ADSplashListener listener;
    private View skipView;
    private Handler handler;
    /**
     * Text of the skip view captured in setSkipView and used as the prefix of the count: with
     * "Skip" and 5 left, the view reads "Skip 5".
     */
    private String skipText = "";
    /**
     * Starts at 5 and is never reset, so the countdown runs from whatever value is left.
     */
    private int secondsLeft = 5;
    /**
     * Set by a skip tap or when the count runs out; a pending tick that sees it returns without
     * acting.
     */
    private boolean dismissed = false;

    public AdNativeSplash(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setId(getResId("n1_t2_img"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams p1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, p1);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.addRule(ALIGN_PARENT_BOTTOM);
        p2.addRule(ALIGN_PARENT_RIGHT);
        addView(logoView, p2);
        aQuery = new AQuery(this);
    }

    private int getResId(String idName) {
        return ResourceFinder.getInstance(getContext()).getViewId(idName);
    }

    public void setImage(String img) {
        try {
            aQuery.find(getResId("n1_t2_img")).image(img, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The countdown starts only when setSkipView ran earlier; otherwise the image shows with
        // no timer and no automatic dismissal.
        if (skipView != null) {
            skipView.setVisibility(VISIBLE);
            setCountDown(secondsLeft);
            //倒计时
            if (handler == null) handler = new Handler();
            dismissed = false;
            // The outer one-second delay plus the task's own one-second delay means the first
            // decrement lands about 2s after this call, so from 5 the listener is called after
            // about 6s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dropping any pending tick first keeps a single tick chain running if
                    // setImage is called again.
                    handler.removeCallbacks(countDownTask);
                    handler.postDelayed(countDownTask, 1000);//每隔1s执行
                }
            }, 1000);
        }
    }

    public void setLogoImage(String img) {
        try {
            aQuery.find(getResId("n2_t2_img")).image(img, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogoImage(Bitmap img) {
        try {
            aQuery.find(getResId("n2_t2_img")).image(img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only false changes anything. The image keeps full width, but its height wraps and it is
     * centered, and adjustViewBounds lets the height follow the image's aspect ratio. True leaves
     * the FIT_XY fill from initViews.
     */
    public void setImageScaleType(boolean flag) //flag true FIT_XY 充满
    {
        if (flag == false) {
            if (imageView != null) {
                LayoutParams p = (LayoutParams) imageView.getLayoutParams();
                p.height = LayoutParams.WRAP_CONTENT;
                p.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(p);
                imageView.setAdjustViewBounds(true);
            }
        }
    }

    public void setOnClick(OnClickListener listener) {
        setClickable(true);
        setOnClickListener(listener);
    }

    private void setCountDown(int count) {
        if (skipView != null) {
            if (skipView instanceof TextView) {
                ((TextView) skipView).setText(skipText + " " + count);
            }
        }
    }

    /**
     * The skip view replaces any click listener it already had. Tapping it stops the countdown and
     * calls onDismissed.
     */
    public void setSkipView(View view) {
        this.skipView = view;
        if (skipView != null) {
            if (skipView instanceof TextView) {
                skipText = ((TextView) skipView).getText().toString();
            }
            skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissed = true;
                    if (handler != null) {
                        handler.removeCallbacks(countDownTask);//停止计时
                    }
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
        }
    }

    public void setListener(ADSplashListener listener) {
        this.listener = listener;
    }

    /**
     * Each run takes one second off the count, shows the new value and reposts itself after
     * 1000ms; when the count reaches 0 it marks the splash dismissed and calls the listener
     * instead.
     */
    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            if (dismissed) {
                return;
            }
            secondsLeft--;
            if (secondsLeft <= 0) {
                dismissed = true;
                if (listener != null) listener.onDismissed();
                return;
            }
            setCountDown(secondsLeft);
            if (handler != null)
                handler.postDelayed(countDownTask, 1000);//每隔1s执行
        }
    };
}
