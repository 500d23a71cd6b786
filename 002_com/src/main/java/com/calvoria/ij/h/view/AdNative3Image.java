/*
 * Builds a native ad card in code and fills it from ad data. A vertical column holds a two-line
 * description, then a row of up to three images with a logo aligned to the row's bottom right,
 * then a bottom line with a flag label and a title. A close button is pinned to the frame's bottom
 * right over that content. The setters load text and images, finding views through AQuery by ids
 * resolved from names with ResourceFinder. Images and logo stay hidden until loaded. The
 * video-related interface methods do nothing here.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.elberix.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative3Image extends FrameLayout implements IAdNativeCustom {

    private TextView descView;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    public TextView titleView;
    public TextView flagView;
    public ImageView logoView;
    public TextView buttonView;

    private AQuery aQuery;

    /**
     * Each constructor catches any initView failure, so the fields built after the failure stay
     * null; the text setters check for null.
     */
    public AdNative3Image(Context context) {
        super(context);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {

        int dp13 = dp2px(getContext(), 13);
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp13, dp13, dp13, dp13);
        FrameLayout.LayoutParams contentLayoutLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(contentLayout, contentLayoutLp);

        descView = new TextView(getContext());
        // Ids are resolved by name, and setImages and setLogoImage resolve the same names, so a
        // view set up here can be found again later.
        descView.setId(getResId("n3_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 in the vertical column with wrap height lets the description take leftover
        // height. At most two lines are shown, and longer text is cut with an ellipsis at the end.
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        contentLayout.addView(descView, descLp);

        RelativeLayout itemLayout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams itemLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(itemLayout, itemLayoutLp);

        LinearLayout imgLayout = new LinearLayout(getContext());
        // The image row gets an id so the logo can align its bottom edge with the row inside the
        // RelativeLayout.
        imgLayout.setId(getResId("n1_t2_flg"));
        RelativeLayout.LayoutParams imgLayoutLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgLayoutLp.topMargin = dp2px(getContext(), 6);
        itemLayout.addView(imgLayout, imgLayoutLp);
        imgLayout.setWeightSum(3.0f);
        imgLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams imageViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        imageView1 = new ImageView(getContext());
        imageView1.setId(getResId("n3_img1"));
        imageView1.setAdjustViewBounds(true);
        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView1, imageViewLp);
        // The images start GONE so unloaded ones take no space. setImages reveals only as many as
        // it loads.
        imageView1.setVisibility(GONE);

        LinearLayout.LayoutParams imageViewLp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        imageView2 = new ImageView(getContext());
        imageView2.setId(getResId("n3_img2"));
        imageView2.setAdjustViewBounds(true);
        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView2, imageViewLp2);
        imageView2.setVisibility(GONE);

        LinearLayout.LayoutParams imageViewLp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        imageView3 = new ImageView(getContext());
        imageView3.setId(getResId("n3_img3"));
        imageView3.setAdjustViewBounds(true);
        imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
        imgLayout.addView(imageView3, imageViewLp3);
        imageView3.setVisibility(GONE);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams logoViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoViewLp.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n1_t2_flg"));
        logoViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        itemLayout.addView(logoView, logoViewLp);
        // The logo is INVISIBLE rather than GONE, so it keeps its space in the layout until a logo
        // is loaded.
        logoView.setVisibility(INVISIBLE);

        LinearLayout bottomLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams bottomLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayoutLp.topMargin = dp2px(getContext(), 5);
        bottomLayoutLp.gravity = Gravity.TOP;
        contentLayout.addView(bottomLayout, bottomLayoutLp);

        flagView = new TextView(getContext());
        flagView.setId(getResId("n3_flg"));
        flagView.setTextColor(Color.WHITE);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        flagView.setText("广告");
        flagView.setGravity(Gravity.CENTER);
        flagView.setPadding(dp2px(getContext(), 6), 0, dp2px(getContext(), 6), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The flag's background is a half-transparent black rectangle with 2dp corners behind
            // its white text.
            flagView.setBackground(getFlagDrawable());
        } else {
            flagView.setBackgroundDrawable(getFlagDrawable());
        }
        LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayout.addView(flagView, flagLp);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n3_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setText("");
        titleView.setPadding(dp2px(getContext(), 10), 0, dp2px(getContext(), 10), 0);
        // The title has weight 1, so it takes the rest of the bottom line after the flag.
        LinearLayout.LayoutParams titleViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bottomLayout.addView(titleView, titleViewLp);

        buttonView = new TextView(getContext());
        buttonView.setId(getResId("n3_btn"));
        buttonView.setTextColor(Color.GRAY);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        buttonView.setText("x");
        buttonView.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonView.setBackground(getDrawable());
        } else {
            buttonView.setBackgroundDrawable(getDrawable());
        }
        // The close button is 40dp square and placed in the outer frame, so it overlaps the bottom
        // right of the content.
        int dpw = dp2px(getContext(), 40);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(dpw, dpw);
        buttonLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        addView(buttonView, buttonLayoutParams);

        aQuery = new AQuery(this);

    }

    private int getResId(String idStr) {
        return ResourceFinder.getInstance(getContext()).getViewId(idStr);
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding half up. For
     * example, 13dp at density 1.5 gives 19.5, plus 0.5 is 20.0, truncated to 20 px.
     */
    private static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The fill is fully transparent, so only the button's text glyph is visible.
     */
    private GradientDrawable getDrawable(){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));
        gradientDrawable.setCornerRadius(dp2px(getContext(), 20));
        return gradientDrawable;
    }

    private GradientDrawable getFlagDrawable(){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor("#80000000"));
        gradientDrawable.setCornerRadius(dp2px(getContext(), 2));
        return gradientDrawable;
    }

    @Override
    public void setText(String text) {
        if (descView != null) {
            descView.setText(text);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setBigImage(String imgUrl) {

    }

    @Override
    public void setImages(List<String> imgUrlList) {
        // The first URL is required: an empty or null list throws, the exception is caught, and no
        // image is shown. Each further image is loaded and made visible only if the list is long
        // enough. For example, two URLs show the first two images and leave the third GONE.
        // Entries past the third are ignored.
        try {
            AQuery aq = aQuery.find(getResId("n3_img1"));
            aq.image(imgUrlList.get(0), false, true);
            imageView1.setVisibility(VISIBLE);
            if (imgUrlList.size() > 1) {
                aq = aQuery.find(getResId("n3_img2"));
                aq.image(imgUrlList.get(1), false, true);
                imageView2.setVisibility(VISIBLE);
            }
            if (imgUrlList.size() > 2) {
                aq = aQuery.find(getResId("n3_img3"));
                aq.image(imgUrlList.get(2), false, true);
                imageView3.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String imgUrl) {
        try {
            AQuery aq = aQuery.find(getResId("n2_t2_img"));
            aq.image(imgUrl, false, true);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            AQuery aq = aQuery.find(getResId("n2_t2_img"));
            aq.image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String imgUrl) {

    }

    @Override
    public void bindMediaView(NativeMediaADData nativeMediaADData, boolean autoPlay, boolean playVolumeOn, boolean useDefaultController) {

    }

    @Override
    public void playStop() {

    }

    @Override
    public void playResume() {

    }
}
