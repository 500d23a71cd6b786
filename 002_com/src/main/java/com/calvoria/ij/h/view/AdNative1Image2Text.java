/*
 * Builds, entirely in code, a RelativeLayout ad card: a square main image at top left, a round
 * close button at top right, a one-line title and a two-line description beside the image, and a
 * logo at bottom right. initView creates every child once and gives each an id looked up by name
 * through ResourceFinder, and the relative rules between children use the same name lookups. The
 * setters fill in text, or load images through AQuery by finding the target view by that id. The
 * image-list, media and playback methods do nothing in this layout.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.elberix.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * 图文广告布局(一大图、一小图、2标题(1短1长)、1按钮(关闭))
 */
public class AdNative1Image2Text extends RelativeLayout implements IAdNativeCustom {
    /**
     * Public, so code outside the class can reach the close button and the logo view directly; the
     * other children change only through the setters.
     */
    public TextView buttonView;
    public ImageView logoView;

    private TextView descView;
    private TextView titleView;
    private ImageView imageView;
    private AQuery aQuery;

    public AdNative1Image2Text(Context context) {
        super(context);
        // Failures in initView are printed and swallowed, so a view whose setup stopped partway is
        // still built with some children null; the null checks and try blocks in the setters cover
        // that case.
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        //标题主图
        imageView = new ImageView(getContext());
        // Later rules refer to this image again through the same name lookup, so the title and
        // description are placed correctly only while ResourceFinder returns the same id for the
        // same name.
        imageView.setId(getResId("n1_t2_img"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY); //fitXY
        int margin = dip2px(getContext(), 10);
        LayoutParams mlpImage = new LayoutParams(dip2px(getContext(), 64), dip2px(getContext(), 64));
        mlpImage.setMargins(margin, margin, margin, margin);
        mlpImage.addRule(ALIGN_PARENT_TOP, TRUE);
        mlpImage.addRule(ALIGN_PARENT_LEFT, TRUE);
        addView(imageView, mlpImage);

        //关闭按钮
        buttonView = new TextView(getContext());
        buttonView.setId(getResId("n1_t2_btn"));
        buttonView.setTextColor(Color.GRAY);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        buttonView.setText("x");
        buttonView.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable
            // with the same drawable.
            buttonView.setBackground(getDrawable());
        } else {
            buttonView.setBackgroundDrawable(getDrawable());
        }
        int width = dip2px(getContext(), 40);
        LayoutParams mlpButton = new LayoutParams(width, width);
        mlpButton.setMargins(0, 0, 0, 0);
        // No vertical rule is set, so the 40dp button sits flush in the top-right corner, because
        // RelativeLayout places it at the top by default.
        mlpButton.addRule(ALIGN_PARENT_RIGHT, TRUE);
        addView(buttonView, mlpButton);

        //标题
        titleView = new TextView(getContext());
        titleView.setId(getResId("n1_t2_title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams mlpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title starts level with the image top (plus 1dp) and fits between the image's right
        // edge and the button's left edge, so it ellipsizes before the button instead of running
        // under it.
        mlpTitle.addRule(ALIGN_TOP, getResId("n1_t2_img"));
        mlpTitle.addRule(RIGHT_OF, getResId("n1_t2_img"));
        mlpTitle.addRule(LEFT_OF, getResId("n1_t2_btn"));
        mlpTitle.setMargins(0, dip2px(getContext(), 1), 0, 0);
        addView(titleView, mlpTitle);

        //描述
        descView = new TextView(getContext());
        descView.setId(getResId("n1_t2_desc"));
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams mlpDesc = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The description is anchored to the image bottom (2dp up), so a second line grows upward
        // toward the title; it spans to 10dp from the parent's right edge.
        mlpDesc.addRule(ALIGN_LEFT, getResId("n1_t2_title"));
        mlpDesc.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        mlpDesc.addRule(ALIGN_PARENT_RIGHT);
        mlpDesc.setMargins(0, 0, margin, dip2px(getContext(), 2));
        addView(descView, mlpDesc);

        //厂商logo
        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY); //fitXY
        LayoutParams mlpLogo = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mlpLogo.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        mlpLogo.addRule(ALIGN_PARENT_RIGHT);
        // The negative 10dp bottom margin lets the logo extend 10dp below the image's bottom edge.
        mlpLogo.setMargins(0, 0, 0, -dip2px(getContext(), 10));
        addView(logoView, mlpLogo);
        // INVISIBLE rather than GONE, so the logo keeps its place in the layout until setLogoImage
        // shows it.
        logoView.setVisibility(View.INVISIBLE);

        aQuery = new AQuery(this);
    }

    private int getResId(String name) {
        return ResourceFinder.getInstance(getContext()).getViewId(name);
    }

    //构建圆形背景
    private GradientDrawable getDrawable() {
        // Transparent oval fill, so only the "x" glyph of the close button is seen.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#00000000"));
        drawable.setCornerRadius(dip2px(getContext(), 20));
        return drawable;
    }

    @Override
    public void setText(String desc) {
        if (descView != null) {
            descView.setText(desc);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setImages(List<String> imageURLs) {

    }

    @Override
    public void setLogoImage(String url) {
        try {
            // Skips AQuery's memory cache but uses its file cache, and shows the logo right away
            // without waiting for the download; any exception is printed and ignored.
            aQuery.find(getResId("n2_t2_img")).image(url, false, true);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            aQuery.find(getResId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String url) {
        try {
            aQuery.find(getResId("n1_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String url) {

    }

    @Override
    public void bindMediaView(NativeMediaADData adData, boolean autoPlay, boolean volumeOn, boolean useDefaultController) {

    }

    @Override
    public void playStop() {

    }

    @Override
    public void playResume() {

    }

    /**
     * Scales dp by the display density and rounds to the nearest pixel by adding 0.5 before
     * truncating; for example, 10dp at density 2.75 gives 27.5, plus 0.5 is 28.0, so 28px.
     */
    private static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
