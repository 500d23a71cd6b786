/*
 * Builds a video paster ad view in code and drives its playback. The view stacks a hidden media
 * view, a row of three images, a hidden countdown label at the top left and a hidden close button
 * at the top right. setImages fills the image row. bindMediaView switches a video ad (pattern type
 * 2) from the image row to the media view, binds it, and listens to playback events. Those events
 * forward to the listener, start or release the countdown, and reveal the close button.
 * setMediaViewLayoutParams swaps cached layout params on rotation. playStop and playResume share
 * the isPause flag so that only a stop done here is resumed.
 */
package com.calvoria.ij.h.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.util.NSLog;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AdNative3I extends AdNativePasterView {

    private final String TAG = "AdNative3I";

    /**
     * Orientation params are created or captured lazily by setMediaViewLayoutParams and then
     * reused on every later switch. The portrait pair holds whatever params the views had at the
     * first landscape switch, if that switch came before any portrait call.
     */
    private FrameLayout.LayoutParams mediaPortraitParams;
    private FrameLayout.LayoutParams mediaLandscapeParams;
    private FrameLayout.LayoutParams imgLayoutPortraitParams;
    private FrameLayout.LayoutParams imgLayoutLandscapeParams;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    public LinearLayout imgLayout;
    public MediaView mediaView;

    /**
     * Each constructor runs initView inside a catch-all. A failure there is only printed and
     * leaves the children built after that point null, which the null checks in the other methods
     * guard against.
     */
    public AdNative3I(Context context) {
        super(context);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {

        // The media view starts GONE and becomes visible only when bindMediaView receives a video
        // ad, at which point the image row is hidden.
        mediaView = new MediaView(getContext());
        mediaView.setId(getResId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mediaView, lp);
        mediaView.setVisibility(GONE);

        imgLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams imgLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(imgLayout, imgLayoutLp);
        // The three images each have weight 1 against a sum of 3, so they split the row into
        // thirds.
        imgLayout.setWeightSum(3.0f);
        imgLayout.setOrientation(LinearLayout.HORIZONTAL);

        // This params object is shared by the first two images, so both get the 3dp right margin.
        // The third image gets its own params with no margin, so gaps appear only between images
        // and not after the last one.
        LinearLayout.LayoutParams imageViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        imageViewLp.rightMargin = dip2px(getContext(), 3);

        imageView1 = new ImageView(getContext());
        imageView1.setId(getResId("n3_img1"));
        imageView1.setAdjustViewBounds(true);
        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView1, imageViewLp);

        imageView2 = new ImageView(getContext());
        imageView2.setId(getResId("n3_img2"));
        imageView2.setAdjustViewBounds(true);
        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView2, imageViewLp);

        LinearLayout.LayoutParams imageViewLp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        imageView3 = new ImageView(getContext());
        imageView3.setId(getResId("n3_img3"));
        imageView3.setAdjustViewBounds(true);
        imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView3, imageViewLp2);

        // The countdown label sits at the top left with 5dp margins. It stays GONE until
        // onVideoReady reports a ready video.
        mTextCountDown = new TextView(getContext());
        mTextCountDown.setId(getResId("n2_t2_desc"));
        mTextCountDown.setTextColor(Color.WHITE);
        mTextCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mTextCountDown.setGravity(Gravity.CENTER);
        mTextCountDown.setPadding(dip2px(getContext(), 6), dip2px(getContext(), 3),
                dip2px(getContext(), 6), dip2px(getContext(), 3));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = dip2px(getContext(), 5);
        layoutParams.setMargins(m, m, m, m);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTextCountDown.setBackground(getRoundDrawable());
        } else {
            mTextCountDown.setBackgroundDrawable(getRoundDrawable());
        }
        mTextCountDown.setVisibility(GONE);
        addView(mTextCountDown, layoutParams);

        // The close button is 28dp square at the top right and starts GONE. It is shown by
        // setDelayShowClosed, by the timer set in onVideoReady when the delay is -1, or at once on
        // a video error.
        buttonView = new TextView(getContext());
        buttonView.setId(getResId("n3_btn"));
        buttonView.setTextColor(Color.WHITE);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        buttonView.setText("╳");
        buttonView.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonView.setBackground(getDrawable());
        } else {
            buttonView.setBackgroundDrawable(getDrawable());
        }
        int dpw = dip2px(getContext(), 28);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(dpw, dpw);
        buttonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(buttonView, buttonLayoutParams);
        buttonView.setVisibility(GONE);

        // The AQuery is rooted at this view so that setImages can find the children by the ids set
        // above.
        mAQuery = new AQuery(this);

    }

    @Override
    public void setImages(List<String> imgUrlList) {
        try {
            AQuery aq = mAQuery.find(getResId("n3_img1"));
            aq.image(imgUrlList.get(0), false, true);
            aq = mAQuery.find(getResId("n3_img2"));
            aq.image(imgUrlList.get(1), false, true);
            aq = mAQuery.find(getResId("n3_img3"));
            aq.image(imgUrlList.get(2), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String imgUrl) {

    }

    @Override
    public void setMediaImage(String imgUrl) {

    }

    @Override
    public void setDelayShowClosed(int delayShowClosed) {
        this.delayShowClosed = delayShowClosed;
        if (buttonView != null) {
            if (this.delayShowClosed == 0) {
                buttonView.setVisibility(VISIBLE);
            } else if (delayShowClosed > 0) {
                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable runs later, so it checks buttonView again before touching
                        // it.
                        if (buttonView != null) {
                            buttonView.setVisibility(VISIBLE);
                        }
                    }
                }, delayShowClosed * 1000);
            }
        }
    }

    @Override
    public void setMediaViewLayoutParams(int orientation) {
        if (mediaView != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mediaPortraitParams == null) {
                    mediaPortraitParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                if (mediaLandscapeParams == null) {
                    mediaLandscapeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mediaLandscapeParams.gravity = Gravity.CENTER;
                }
                mediaView.setLayoutParams(mediaLandscapeParams);

                if (imgLayoutPortraitParams == null) {
                    imgLayoutPortraitParams = (FrameLayout.LayoutParams) imgLayout.getLayoutParams();
                }

                if (imgLayoutLandscapeParams == null) {
                    imgLayoutLandscapeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imgLayoutLandscapeParams.gravity = Gravity.CENTER;
                }
                imgLayout.setLayoutParams(imgLayoutLandscapeParams);

            } else {
                if (mediaLandscapeParams == null) {
                    mediaLandscapeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mediaLandscapeParams.gravity = Gravity.CENTER;
                }
                if (mediaPortraitParams == null) {
                    mediaPortraitParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mediaPortraitParams.gravity = Gravity.TOP;
                }
                mediaView.setLayoutParams(mediaPortraitParams);

                if (imgLayoutLandscapeParams == null) {
                    imgLayoutLandscapeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imgLayoutLandscapeParams.gravity = Gravity.CENTER;
                }
                if (imgLayoutPortraitParams == null) {
                    imgLayoutPortraitParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                imgLayout.setLayoutParams(imgLayoutPortraitParams);

            }
        }

    }

    @Override
    public void bindMediaView(final NativeMediaADData nativeMediaADData, boolean autoPlay, final boolean playVolumeOn, boolean useDefaultController, final ADNativeMediaPasterListener listener) {
        // The flags and the listener are stored before the pattern check, so they change even for
        // a non-video ad. adData is replaced only for a video ad, so otherwise playStop and
        // playResume keep acting on what adData already held.
        this.autoPlay = autoPlay;
        this.useDefaultController = useDefaultController;
        this.listener = listener;
        // pattern type 2 is a video ad
        if (nativeMediaADData.getAdPatternType() == 2) {
            if (mediaView != null) {
                this.adData = nativeMediaADData;
                if (imgLayout != null) {
                    imgLayout.setVisibility(View.GONE);
                }
                if (mediaView != null) {
                    mediaView.setVisibility(View.VISIBLE);
                }
                // The ad is bound to the media view first. Playback then starts right away only
                // when autoPlay is set; otherwise it waits for a later play call such as
                // playResume.
                nativeMediaADData.bindView(mediaView, useDefaultController);
                if (this.autoPlay) {
                    nativeMediaADData.play();
                }
                nativeMediaADData.setMediaListener(new MediaListener() {
                    @Override
                    public void onVideoReady(long l) {
                        NSLog.i(TAG, "onVideoReady, videoDuration = " + l);
                        // The reported duration is stored in the shared field and, when
                        // delayShowClosed is -1, passed unchanged as the postDelayed delay in
                        // milliseconds.
                        duration = l;
                        if (mTextCountDown != null) {
                            mTextCountDown.setVisibility(View.VISIBLE);
                        }
                        if (delayShowClosed == -1) {
                            if (buttonView != null) {
                                buttonView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (buttonView != null) {
                                            buttonView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }, duration);
                            }
                        }
                    }

                    @Override
                    public void onVideoStart() {
                        if (tikTokHandler != null) {
                            // Playback start posts the countdown runnable. Completion and error
                            // both call releaseCountDown to end it.
                            tikTokHandler.post(countDown);
                        }
                        if (AdNative3I.this.listener != null) {
                            AdNative3I.this.listener.onPlayStart();
                        }
                        // Volume is applied again on each start and on each fullscreen change, so
                        // the requested setting holds across replays and fullscreen toggles.
                        adData.setVolumeOn(playVolumeOn);
                    }

                    @Override
                    public void onVideoPause() {
                        if (AdNative3I.this.listener != null) {
                            AdNative3I.this.listener.onPlayStop();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        releaseCountDown();
                        if (AdNative3I.this.listener != null) {
                            AdNative3I.this.listener.onPlayComplete();
                        }
                    }

                    @Override
                    public void onVideoError(AdError adError) {
                        Log.i(TAG, String.format("onVideoError, errorCode: %d, errorMsg: %s", adError.getErrorCode(),
                                adError.getErrorMsg()));
                        releaseCountDown();
                        if (AdNative3I.this.listener != null) {
                            AdNative3I.this.listener.onPlayError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                        // An error reveals the close button whatever delayShowClosed says, so a
                        // failed video can still be dismissed.
                        if (buttonView != null) {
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
                    public void onFullScreenChanged(boolean inFullScreen) {
                        Log.i(TAG, "onFullScreenChanged, inFullScreen = " + inFullScreen);
                        if (adData != null) {
                            adData.setVolumeOn(playVolumeOn);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void playStop() {
        // Only a playing ad is stopped and marked isPause. playResume therefore restarts only what
        // this method stopped, not a video that never started.
        if (adData != null && adData.isPlaying()) {
            adData.stop();
            isPause = true;
        }
    }

    @Override
    public void playResume() {
        if(adData != null && adData.isVideoAD() && isPause){
            adData.play();
            isPause = false;
        }
    }
}
