/*
 * Lays out a native ad card with RelativeLayout rules. A 64dp logo sits top-left and a 30dp "x"
 * TextView top-right, with a one-line title and a two-line description between them, aligned to
 * the logo's top and bottom. Below the logo, a 180dp picture and a video MediaView share one spot.
 * The IAdNativeCustom setters fill these views through an AQuery rooted at this view, which finds
 * children by ids looked up by name. bindMediaView hides the picture and shows the player for
 * video ads, and playStop and playResume pause and restart that video through a shared
 * pausedByUser flag.
 */
package com.calvoria.ij.h.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.h.util.NSLog;
import com.elberix.util.ResourceFinder;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

@Deprecated
public class AdNative2Image2Text2 extends RelativeLayout implements IAdNativeCustom{
	private final String logTag = "ADShow";
	
	private ImageView logoView;
	private TextView titleView;
	private TextView descView;
	public ImageView imageView;
	public MediaView mediaView;
	public TextView buttonView;

	/**
	 * Set by bindMediaView for video ads only; while it is null, playStop and playResume do
	 * nothing.
	 */
	private NativeMediaADData mediaAd;
	/**
	 * Set by a playStop that actually stopped a playing video and cleared by the next playResume,
	 * so resume only restarts what was stopped here.
	 */
	private boolean pausedByUser;
	/**
	 * This flag and detailPageEnabled are overwritten on every bindMediaView call; only that call
	 * reads them.
	 */
	private boolean autoPlay;
	private boolean detailPageEnabled;
	
	private AQuery query;
	
	/**
	 * Each constructor builds the views; an exception is only printed, so fields and query may
	 * stay null, hence the guards in the setters.
	 */
	public AdNative2Image2Text2(Context context) {
		super(context);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public AdNative2Image2Text2(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(){
		RelativeLayout.LayoutParams param = null;
		logoView = new ImageView(getContext());
		logoView.setId(getResId("n2_t2_img"));
		// A 10dp margin reused around the logo and on the sides and bottom of the picture and the
		// player.
		int margin = dpToPx(getContext(), 10F);
		// The logo is a fixed 64dp square; at density 3.0 that is 64 * 3 + 0.5 = 192.5, truncated
		// to 192px.
		param = new RelativeLayout.LayoutParams(dpToPx(getContext(), 64F), dpToPx(getContext(), 64F));
		param.setMargins(margin, margin, margin, margin);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(logoView, param);

		buttonView = new TextView(getContext());
		buttonView.setId(getResId("n2_t2_btn"));
		buttonView.setTextColor(Color.GRAY);
		buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		buttonView.setText("x");
		buttonView.setGravity(Gravity.CENTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			buttonView.setBackground(getDrawable());
		}else{
			buttonView.setBackgroundDrawable(getDrawable());
		}

		// A 30dp square pinned top-right; the title and description both stop at its left edge.
		int size = dpToPx(getContext(), 30);
		param = new RelativeLayout.LayoutParams(size, size);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(buttonView, param);

		titleView = new TextView(getContext());
		titleView.setId(getResId("n2_t2_title"));
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// One line with an ellipsis; bounded by the logo on the left and the button on the right,
		// long titles are cut before the button.
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// These rules name sibling ids through getResId, so the lookup must return the same ids
		// that were set on the logo and the button.
		param.addRule(RelativeLayout.ALIGN_TOP, getResId("n2_t2_img"));
		param.addRule(RelativeLayout.RIGHT_OF, getResId("n2_t2_img"));
		param.addRule(RelativeLayout.LEFT_OF, getResId("n2_t2_btn"));
		param.setMargins(0, dpToPx(getContext(), 5F), 0, 0);
		addView(titleView, param);

		descView = new TextView(getContext());
		descView.setId(getResId("n2_t2_desc"));
		descView.setTextColor(Color.GRAY);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		descView.setMaxLines(2);
		descView.setEllipsize(TextUtils.TruncateAt.END);
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_LEFT, getResId("n2_t2_title"));
		// The description's bottom aligns with the logo's bottom while the title aligns with its
		// top, so the two texts span the logo's 64dp height.
		param.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n2_t2_img"));
		param.addRule(RelativeLayout.LEFT_OF, getResId("n2_t2_btn"));
		param.setMargins(0, 0, 0, dpToPx(getContext(), 5F));
		addView(descView, param);
		
		
		imageView = new ImageView(getContext());
		imageView.setId(getResId("n2_t2_img2"));
		imageView.setMinimumHeight(dpToPx(getContext(), 180));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The picture and the player are both placed below the logo with the same margins, so they
		// overlap and visibility decides which one is seen.
		param.addRule(RelativeLayout.BELOW, getResId("n2_t2_img"));
		param.setMargins(margin, 0, margin, margin);
		param.height = dpToPx(getContext(), 180F);
		addView(imageView, param);
		// GONE, so the picture takes no space until shown; setMediaImage's callback skips it while
		// it is not visible.
		imageView.setVisibility(GONE);
		
		mediaView = new MediaView(getContext());
		mediaView.setId(getResId("n2_t2_gdt_media"));
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.BELOW, getResId("n2_t2_img"));
		param.setMargins(margin, 0, margin, margin);
		addView(mediaView, param);
		
		// AQuery rooted at this view; find calls look up children by id when they run.
		query = new AQuery(this);
	}

	private GradientDrawable getDrawable(){
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(Color.parseColor("#00000000"));
		// A transparent oval behind the "x", so only the glyph shows.
		drawable.setCornerRadius(dpToPx(getContext(), 15F));
		return drawable;
	}

	private int getResId(String name){
		return ResourceFinder.getInstance(getContext()).getViewId(name);
	}

	@Override
	public void setText(String text) {
		if (descView != null){
			descView.setText(text);
		}
	}

	@Override
	public void setTitle(String title) {
		if (titleView != null){
			titleView.setText(title);
		}
	}

	@Override
	public void setLogoImage(String image) {
		try {
			// The logo is visible from the start, so unlike the picture it needs no visibility
			// change; failures, including a null query, are only printed.
			query.find(getResId("n2_t2_img")).image(image, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLogoImage(Bitmap image) {
		try {
			query.find(getResId("n2_t2_img")).image(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBigImage(String image) {
		try {
			// Loads with the memory cache off and the file cache on, and does not change
			// visibility, so the picture stays GONE unless shown elsewhere.
			query.find(getResId("n2_t2_img2")).image(image, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setImages(List<String> images) {

	}

	@Override
	public void setMediaImage(String image) {
		try {
			// The callback applies the bitmap only while the picture is visible, and initViews
			// leaves it GONE, so by default the bitmap is discarded.
			query.find(getResId("n2_t2_img2")).image(image, false, true, 0, 0, new BitmapAjaxCallback() {
				
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,AjaxStatus status) {
					if (iv.getVisibility() == View.VISIBLE)
						iv.setImageBitmap(bm);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	
    @Override
    public void bindMediaView(NativeMediaADData mediaAD, boolean autoPlay, final boolean volumeOn, boolean detailPageEnabled) {
    	// Stored before the type check, so non-video ads still overwrite them.
    	this.autoPlay = autoPlay;
    	this.detailPageEnabled = detailPageEnabled;
    	int patternType = mediaAD.getAdPatternType();
        // pattern type 2 is the video ad
        if (patternType == 2) {
            // Kept for playStop, playResume and the listener; other pattern types leave an earlier
            // mediaAd in place.
            this.mediaAd = mediaAD;
            // GONE removes the picture from layout, so the player alone fills the spot below the
            // logo.
            imageView.setVisibility(View.GONE);
            mediaView.setVisibility(View.VISIBLE);
            mediaAD.bindView(mediaView, detailPageEnabled);
            if (this.autoPlay) {
                mediaAD.play();
            }
            mediaAD.setMediaListener(new MediaListener() {

                @Override
                public void onVideoReady(long videoDuration) {
                    NSLog.i(logTag, "onVideoReady, videoDuration = " + videoDuration);
                }

                @Override
                public void onVideoStart() {
                    NSLog.i(logTag, "onVideoStart");
                    // Applies the volume captured from this call on every start, through the
                    // field, so it targets whichever ad is bound at that moment.
                    mediaAd.setVolumeOn(volumeOn);
                }

                @Override
                public void onVideoPause() {
                    NSLog.i(logTag, "onVideoPause");
                }

                @Override
                public void onVideoComplete() {
                    NSLog.i(logTag, "onVideoComplete");
                }

                @Override
                public void onVideoError(AdError error) {
                    Log.i(logTag, String.format("onVideoError, errorCode: %d, errorMsg: %s",
                            error.getErrorCode(), error.getErrorMsg()));
                }

				@Override
				public void onReplayButtonClicked() {
					Log.i(logTag, "onReplayButtonClicked");

				}

				@Override
				public void onADButtonClicked() {
					Log.i(logTag, "onADButtonClicked");
				}

				@Override
				public void onFullScreenChanged(boolean inFullScreen) {
					Log.i(logTag, "onFullScreenChanged, inFullScreen = " + inFullScreen);

				}
            });
        }
    }

	@Override
	public void playStop() {
        // Only a video playing right now is stopped and flagged, so calling this twice in a row
        // flags it once.
        if (mediaAd != null && mediaAd.isPlaying()){
        	mediaAd.stop();
            pausedByUser = true;
        }
	}

	@Override
	public void playResume() {
        // Example: after playStop stopped a playing video, this plays it and clears the flag;
        // without that earlier stop, nothing happens even when autoPlay was false.
        if (mediaAd != null && mediaAd.isVideoAD() && pausedByUser){
        	mediaAd.play();
            pausedByUser = false;
        }

	}
	
	
	 /**
	  * Rounds dp to the nearest pixel: 30dp at density 1.5 gives 45 + 0.5 = 45.5, truncated to
	  * 45px.
	  */
	 private static int dpToPx(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }
}
