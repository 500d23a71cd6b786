/*
 * Builds a native ad card entirely in code: a two-line description on top, then a 180dp picture
 * area where a static image (with a small logo in its bottom-right corner) and a video MediaView
 * share one frame, then a row with a fixed flag label and the title, plus a 40dp "x" TextView laid
 * over the card's bottom-right corner. The IAdNativeCustom setters fill those views. Images load
 * through one AQuery rooted at this view, which finds children by ids looked up by name.
 * bindMediaView swaps the picture for the video player when the ad is a video. playStop and
 * playResume then pause and restart it through a shared pausedByUser flag.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AdNative2Image2Text extends FrameLayout implements IAdNativeCustom{
	/**
	 * Tag for every playback log line, used by both the NSLog calls and the plain Log calls in the
	 * media listener.
	 */
	private final String logTag = "ADShow";

	public ImageView logoView;
	public TextView titleView;
	private TextView descView;
	public ImageView imageView;
	public MediaView mediaView;
	public TextView buttonView;
	public TextView flagView;

	/**
	 * Set only by bindMediaView for video ads and null until then, which makes playStop and
	 * playResume do nothing.
	 */
	private NativeMediaADData mediaAd;
	/**
	 * True only between a playStop that actually stopped a playing video and the next playResume,
	 * so resume never starts a video the user did not pause.
	 */
	private boolean pausedByUser;
	/**
	 * This flag and detailPageEnabled are copied from the last bindMediaView call, even for
	 * non-video ads; only that call reads them.
	 */
	private boolean autoPlay;
	private boolean detailPageEnabled;
	
	private AQuery query;
	
	/**
	 * Each constructor builds the whole view tree. An exception there is only printed, so some
	 * view fields and query may stay null, which is why the setters guard with null checks or
	 * try/catch.
	 */
	public AdNative2Image2Text(Context context) {
		super(context);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public AdNative2Image2Text(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		try {
			initViews();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(){
		// 13dp of padding on every side of the content column; dpToPx rounds, so at density 2.0
		// this is 26px.
		int padding = dpToPx(getContext(), 13F);
		
		LinearLayout contLayout = new LinearLayout(getContext());
		contLayout.setOrientation(LinearLayout.VERTICAL);
		contLayout.setPadding(padding, padding, padding, padding);
		// The column fills the width and wraps its height; the "x" button, added last to this
		// FrameLayout, sits over it.
		addView(contLayout, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		descView = new TextView(getContext());
		descView.setId(getResId("n2_t2_desc"));
		descView.setTextColor(Color.BLACK);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// The description is capped at two lines and cut with an ellipsis at the end.
		descView.setMaxLines(2);
		descView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		contLayout.addView(descView, params);

		// This frame stacks the image layer and the MediaView in one spot; bindMediaView decides
		// which one is seen.
		FrameLayout mediaLayout = new FrameLayout(getContext());
		LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mediaLayoutParams.topMargin = dpToPx(getContext(), 6F);
		contLayout.addView(mediaLayout, mediaLayoutParams);

		RelativeLayout imageLayout = new RelativeLayout(getContext());
		mediaLayout.addView(imageLayout, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		imageView = new ImageView(getContext());
		// Ids come from ResourceFinder by name. The same names are reused below in RelativeLayout
		// rules and in AQuery.find, so each must resolve to the id set here.
		imageView.setId(getResId("n2_t2_img2"));
		imageView.setMinimumHeight(dpToPx(getContext(), 180));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Fixed 180dp height whatever the bitmap's size; FIT_XY stretches the picture to fill it.
		imageParams.height = dpToPx(getContext(), 180F);
		imageLayout.addView(imageView, imageParams);
		// Hidden from the start; setMediaImage's callback only puts a bitmap in while this view is
		// visible.
		imageView.setVisibility(INVISIBLE);

		logoView = new ImageView(getContext());
		logoView.setId(getResId("n2_t2_img"));
		logoView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Pins the logo to the big image's bottom-right corner; it draws on top because it is
		// added after the image.
		logoParams.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n2_t2_img2"));
		logoParams.addRule(RelativeLayout.ALIGN_RIGHT, getResId("n2_t2_img2"));
		imageLayout.addView(logoView, logoParams);
		// Stays hidden until one of the setLogoImage overloads runs.
		logoView.setVisibility(INVISIBLE);
		
		mediaView = new MediaView(getContext());
		mediaView.setId(getResId("n2_t2_gdt_media"));
		LayoutParams mediaParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Added after the image layer, so when both are visible the video draws over the picture.
		mediaLayout.addView(mediaView, mediaParams);
		
		LinearLayout tipContLayout = new LinearLayout(getContext());
		LayoutParams tipParams =  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tipParams.topMargin = dpToPx(getContext(), 5F);
		tipParams.gravity = Gravity.TOP;
		contLayout.addView(tipContLayout, tipParams);
		
		flagView = new TextView(getContext());
		flagView.setId(getResId("n2_t2_flg"));
		flagView.setTextColor(Color.WHITE);
		flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		flagView.setText("广告");
		flagView.setGravity(Gravity.CENTER);
		flagView.setPadding(dpToPx(getContext(), 6F), 0, dpToPx(getContext(), 6F), 0);
		// setBackground exists only from API 16; older devices get the same drawable through
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			flagView.setBackground(getFlagDrawable());
		}else{
			flagView.setBackgroundDrawable(getFlagDrawable());
		}
		tipContLayout.addView(flagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		titleView = new TextView(getContext());
		titleView.setId(getResId("n2_t2_title"));
		titleView.setTextColor(Color.DKGRAY);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		titleView.setText("");
		titleView.setPadding(dpToPx(getContext(), 10F), 0, dpToPx(getContext(), 10F), 0); 
		// Weight 1 gives the title whatever width the flag leaves in the row.
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		tipContLayout.addView(titleView, params3);

		buttonView = new TextView(getContext());
		buttonView.setId(getResId("n2_t2_btn"));
		buttonView.setTextColor(Color.GRAY);
		buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		// A plain TextView showing "x" with no click handling set here; callers reach it through
		// the public buttonView field.
		buttonView.setText("x");
		buttonView.setGravity(Gravity.CENTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			buttonView.setBackground(getDrawable());
		}else{
			buttonView.setBackgroundDrawable(getDrawable());
		}

		int size = dpToPx(getContext(), 40);
		LayoutParams params4 = new LayoutParams(size, size);
		// A 40dp square at the bottom-right of the whole card, over the title row.
		params4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		addView(buttonView, params4);
		
		
		// AQuery rooted at this view; later find calls look up its children by id when they run.
		query = new AQuery(this);
	}

	private int getResId(String name){
		// Every id in this class goes through here, so setId, layout rules and AQuery lookups
		// agree on the same value.
		return ResourceFinder.getInstance(getContext()).getViewId(name);
	}

	private GradientDrawable getDrawable(){
		// A transparent oval behind the "x", so only the glyph shows.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(Color.parseColor("#00000000"));
		drawable.setCornerRadius(dpToPx(getContext(), 20F));
		return drawable;
	}

	private GradientDrawable getFlagDrawable(){
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// Black at alpha 0x80 (about half opacity) with 2dp rounded corners, behind the white flag
		// text.
		drawable.setColor(Color.parseColor("#80000000"));
		drawable.setCornerRadius(dpToPx(getContext(), 2F));
		return drawable;
	}

	@Override
	public void setText(String text) {
		// The null check covers an initViews that failed before this view was created.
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
			// Loads the URL into the logo with the memory cache off and the file cache on, then
			// shows the logo at once, before the download finishes. Any failure, including a null
			// query, is printed and leaves the logo hidden.
			query.find(getResId("n2_t2_img")).image(image, false, true);
			if (logoView != null){
				logoView.setVisibility(VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLogoImage(Bitmap image) {
		try {
			// Sets the bitmap directly, then shows the logo.
			query.find(getResId("n2_t2_img")).image(image);
			if (logoView != null){
				logoView.setVisibility(VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBigImage(String image) {
		try {
			// Loads into the big image without touching its visibility, so the bitmap is applied
			// even while the view is still invisible.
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
			// Same load as setBigImage, but the callback applies the bitmap only if the image view
			// is visible when it arrives. initViews leaves it INVISIBLE and bindMediaView hides it
			// for video, so the bitmap is dropped unless a caller made the view visible first.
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
    	// Both flags are stored before the type check, so they change even when a non-video ad is
    	// passed.
    	this.autoPlay = autoPlay;
    	this.detailPageEnabled = detailPageEnabled;
    	int patternType = mediaAD.getAdPatternType();
        // pattern type 2 is the video ad
        if (patternType == 2) {
            // Kept so that playStop, playResume and the listener can reach the ad. For any other
            // pattern type, an earlier mediaAd is left in place.
            this.mediaAd = mediaAD;
            // Hides the picture and shows the player in the shared frame; INVISIBLE keeps the
            // picture's 180dp of space.
            imageView.setVisibility(View.INVISIBLE);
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
                    // Volume is applied on every start with the value captured from this call. It
                    // goes through the field, so it acts on whichever ad is bound when the start
                    // happens.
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
        if (mediaAd != null && mediaAd.isPlaying()){
        	mediaAd.stop();
            pausedByUser = true;
        }
	}

	@Override
	public void playResume() {
        // Example: with autoPlay false and no earlier playStop, pausedByUser is false and nothing
        // happens. After playStop stopped a playing video, this plays it again and clears the
        // flag.
        if (mediaAd != null && mediaAd.isVideoAD() && pausedByUser){
        	mediaAd.play();
            pausedByUser = false;
        }

	}
	
	
	
	 /**
	  * Converts dp to px, rounding to the nearest pixel. For example, 13dp at density 1.5 gives
	  * 19.5 + 0.5 = 20.0, so 20px, and 6dp at density 2.75 gives 16.5 + 0.5 = 17.0, so 17px.
	  */
	 private static int dpToPx(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }
}
