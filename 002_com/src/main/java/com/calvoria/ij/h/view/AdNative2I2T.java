/*
 * Shows a paster ad in a FrameLayout that stacks, in drawing order, a media view, a full-size
 * image, a countdown label at top left and a close button at top right, with only the image
 * visible at first. bindMediaView switches to the media view when the ad data reports pattern type
 * 2. It binds and optionally starts playback, and turns the media callbacks into calls on the
 * paster listener and on the countdown and close-button state inherited from AdNativePasterView.
 * The close button appears at once, after a set number of seconds, or after the reported video
 * duration, depending on delayShowClosed. setMediaViewLayoutParams swaps both content views
 * between full-size and wrap-height layouts by orientation. playStop and playResume pause a
 * playing video and restart it afterwards.
 */
package com.calvoria.ij.h.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.util.NSLog;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 元素层级。在不同类型之间是父子关系
 * +--- 视频图片广告
 * | +--- 视频广告布局(视频MediaView、一大图、2按钮(时间,关闭))
 * | +--- 图片广告布局(全图、2按钮(时间,关闭))
 */
public class AdNative2I2T extends AdNativePasterView {
    private final String TAG = "AdNative2I2T";

    /**
     * Public, so code outside the class can reach the media and image views directly.
     */
    public MediaView mediaView;
    public ImageView imageView;

    //视频的两种布局。全屏、非全屏
    private FrameLayout.LayoutParams mediaViewFullParams, mediaViewParams;
    /**
     * Each pair holds the full-size and the normal params for one child; setMediaViewLayoutParams
     * creates or captures them only while null and then reuses them, so the same objects swap back
     * and forth on every orientation change.
     */
    private FrameLayout.LayoutParams imageViewFullParams, imageViewParams;

    public AdNative2I2T(Context context) {
        super(context);
        try {
            // Failures in initView are printed and swallowed, which can leave later children null
            // if setup stops partway.
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2I2T(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        //视频播放
        mediaView = new MediaView(getContext());
        mediaView.setId(getResId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams mvlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Children are added in drawing order, so the countdown and close button, added last, draw
        // above whichever content view is visible; the media view stays GONE until a video ad is
        // bound.
        addView(mediaView, mvlp);
        mediaView.setVisibility(GONE);

        //大图
        imageView = new ImageView(getContext());
        imageView.setId(getResId("n2_t2_img2"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY); //fitXY
        FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(imageView, ivlp);

        //倒计时
        mTextCountDown = new TextView(getContext());
        mTextCountDown.setId(getResId("n2_t2_desc"));
        mTextCountDown.setTextColor(Color.WHITE);
        mTextCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mTextCountDown.setGravity(Gravity.CENTER);
        mTextCountDown.setPadding(dip2px(getContext(), 6), dip2px(getContext(), 3), dip2px(getContext(), 6), dip2px(getContext(), 3));
        FrameLayout.LayoutParams mlpDesc = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = dip2px(getContext(), 5);
        mlpDesc.setMargins(margin, margin, margin, margin);
        mlpDesc.gravity = Gravity.LEFT | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTextCountDown.setBackground(getRoundDrawable());
        } else {
            mTextCountDown.setBackgroundDrawable(getRoundDrawable());
        }
        mTextCountDown.setVisibility(View.GONE);
        addView(mTextCountDown, mlpDesc);

        //关闭按钮
        buttonView = new TextView(getContext());
        buttonView.setId(getResId("n2_t2_btn"));
        buttonView.setTextColor(Color.WHITE);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        buttonView.setText("╳");
        buttonView.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonView.setBackground(getDrawable());
        } else {
            buttonView.setBackgroundDrawable(getDrawable());
        }
        int width = dip2px(getContext(), 28);
        FrameLayout.LayoutParams mlpButton = new FrameLayout.LayoutParams(width, width);
        mlpButton.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(buttonView, mlpButton);
        buttonView.setVisibility(View.GONE);

        mAQuery = new AQuery(this);
    }

    @Override
    public void setBigImage(String url) {
        try {
            // File cache on and memory cache off; unlike setMediaImage, the image is set whatever
            // the view's visibility.
            mAQuery.find(getResId("n2_t2_img2")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setImages(List<String> imageURLs) {

    }

    @Override
    public void setMediaImage(String url) {
        try {
            // The callback sets the bitmap only while the image view is visible, so after
            // bindMediaView hides it for a video ad, a download that finishes later leaves the
            // view untouched.
            mAQuery.find(getResId("n2_t2_img2")).image(url, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (iv.getVisibility() == ImageView.VISIBLE) {
                        iv.setImageBitmap(bm);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDelayShowClosed(int delayShowClosed) {
        // Example: 0 shows the button now and 3 posts it for 3000 ms later; a negative value shows
        // nothing here, and -1 is handled instead in onVideoReady, which waits for the video
        // duration.
        this.delayShowClosed = delayShowClosed;
        //延迟指定秒数后显示关闭按钮
        if (buttonView != null) {
            if (delayShowClosed == 0) {
                buttonView.setVisibility(View.VISIBLE);
            } else if (delayShowClosed > 0) {
                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (buttonView != null) {
                            buttonView.setVisibility(View.VISIBLE);
                        }
                    }
                }, delayShowClosed * 1000);
            }
        }
    }

    @Override
    public void setMediaViewLayoutParams(int currentOrientation){
        if (mediaView != null) {
            // In landscape the current params are stored once as the normal layout, then both
            // views get MATCH_PARENT centered params. If the first call is in landscape, the
            // params set in initView are the ones stored and later restored. Otherwise, the normal
            // params are restored, and new MATCH_PARENT by WRAP_CONTENT ones are created if none
            // were stored yet.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (null == mediaViewParams) {
                    mediaViewParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                if (null == mediaViewFullParams) {
                    mediaViewFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mediaViewFullParams.gravity = Gravity.CENTER;
                }
                mediaView.setLayoutParams(mediaViewFullParams);

                if (null == imageViewParams) {
                    imageViewParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                }
                if (null == imageViewFullParams) {
                    imageViewFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    imageViewFullParams.gravity = Gravity.CENTER;
                }
                imageView.setLayoutParams(imageViewFullParams);
            } else {
                if (null == mediaViewFullParams) {
                    mediaViewFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mediaViewFullParams.gravity = Gravity.CENTER;
                }
                if (null == mediaViewParams) {
                    mediaViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                mediaView.setLayoutParams(mediaViewParams);

                if (null == imageViewFullParams) {
                    imageViewFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    imageViewFullParams.gravity = Gravity.CENTER;
                }
                if (null == imageViewParams) {
                    imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                imageView.setLayoutParams(imageViewParams);
            }
        }
    }

    @Override
    public void bindMediaView(NativeMediaADData adData, boolean autoPlay, final boolean volumeOn, boolean useDefaultController, final ADNativeMediaPasterListener listener) {
        this.autoPlay = autoPlay;
        this.useDefaultController = useDefaultController;
        this.listener = listener;
        // 2: 视频广告
        if (adData.getAdPatternType() == 2 && mediaView != null) {
            this.adData = adData;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (mediaView != null) {
                mediaView.setVisibility(View.VISIBLE);
            }
            //视频绑定到 view 上
            adData.bindView(mediaView, useDefaultController);
            // With autoPlay false the video is bound but not started here.
            if (this.autoPlay) adData.play();
            adData.setMediaListener(new MediaListener() { //视频广告播放过程中的监听和回调
                @Override
                public void onVideoReady(long videoDuration) {
                    NSLog.i(TAG, "onVideoReady, videoDuration = " + videoDuration); // 视频准备完成后，会回调此方法，用来更新时长
                    // Stored for the inherited countdown; when delayShowClosed is -1, the same
                    // value becomes the postDelayed delay, which Android counts in milliseconds,
                    // before the close button shows.
                    duration = videoDuration;
                    if (mTextCountDown != null) {
                        mTextCountDown.setVisibility(View.VISIBLE);
                    }
                    //倒计时结束后控制关闭按钮显示
                    if (delayShowClosed == -1 && buttonView != null) {
                        buttonView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (buttonView != null) {
                                    buttonView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, duration); //直到播放完成后-才显示关闭按钮
                    }
                }

                @Override
                public void onVideoStart() {
                    if (tikTokHandler != null) {
                        // Runs the inherited countdown runnable on the inherited handler if one
                        // exists. Volume is applied once playback starts and again on each
                        // full-screen change.
                        tikTokHandler.post(countDown); //开始播放后拉取倒计时
                    }
                    if (AdNative2I2T.this.listener != null) {
                        AdNative2I2T.this.listener.onPlayStart();
                    }
                    AdNative2I2T.this.adData.setVolumeOn(volumeOn); //MediaView的声音是否开启
                }

                @Override
                public void onVideoPause() {
                    if (AdNative2I2T.this.listener != null) {
                        AdNative2I2T.this.listener.onPlayStop();
                    }
                }

                @Override
                public void onVideoComplete() {
                    // Completion and error both release the countdown; an error also shows the
                    // close button at once, whatever delay was set.
                    releaseCountDown();
                    if (AdNative2I2T.this.listener != null) {
                        AdNative2I2T.this.listener.onPlayComplete();
                    }
                }

                @Override
                public void onVideoError(AdError error) {
                    Log.i(TAG, String.format("onVideoError, errorCode: %d, errorMsg: %s", error.getErrorCode(), error.getErrorMsg()));
                    releaseCountDown();
                    if (AdNative2I2T.this.listener != null) {
                        AdNative2I2T.this.listener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                    if (buttonView != null) { //视频播放出错时显示
                        buttonView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReplayButtonClicked() {
                    Log.i(TAG, "onReplayButtonClicked");
                }
                @Override
                public void onADButtonClicked() {
                    Log.i(TAG, "onADButtonClicked");
                }
                @Override
                public void onFullScreenChanged(boolean fullScreen) {
                    Log.i(TAG, "onFullScreenChanged, inFullScreen = " + fullScreen);
                    if (AdNative2I2T.this.adData != null) {
                        AdNative2I2T.this.adData.setVolumeOn(volumeOn); //MediaView的声音是否开启
                    }
                }
            });
        }
    }

    @Override
    public void playStop() {
        // Acts only while a video is playing, and sets isPause so that playResume, which also
        // requires a video ad and isPause, restarts only after such a stop; for example,
        // playResume right after bindMediaView does nothing.
        if (adData != null && adData.isPlaying()) {
            adData.stop();
            isPause = true;
        }
    }

    @Override
    public void playResume() {
        if (adData != null && adData.isVideoAD() && isPause) {
            adData.play();
            isPause = false;
        }
    }
}
