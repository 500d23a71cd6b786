/*
 * Builds, in code rather than XML, a banner ad row: an optional full-size image, a square icon on
 * the left with a title beside its top edge and a description beside its bottom edge, a small
 * close glyph in the top-left corner, and a logo in the bottom-right corner. Children start
 * hidden, and each interface setter loads its content through AQuery and then reveals the matching
 * child. Children are created by id in initViews, and the setters later find them again by the
 * same id names. Sizes are given in dp and converted to pixels with dip2px.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.util.DeUtil;
import com.elberix.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNativeBanner extends RelativeLayout implements IAdNativeCustom {
    public ImageView bigView;//铺满整个视图,用来展示大图
    private ImageView iconView;//左侧小图标
    private ImageView logoView;//右下角的logo
    public TextView titleView;//标题
    public TextView descView;//描述
    public TextView buttonView;//关闭按钮
    /**
     * Last value passed to setHeight, in pixels. It only scales the icon and text and is never
     * applied as this view's own height.
     */
    private int height;

    /**
     * Every constructor builds the children in initViews. A failure there is only printed, so
     * later children and aQuery stay null, and the null checks in the setters cover the views.
     */
    public AdNativeBanner(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to this layout, so find(id) searches the children added in initViews. It is created
     * last, so it stays null if building an earlier child throws.
     */
    private AQuery aQuery;

    private void initViews() {
        bigView = new ImageView(getContext());
        bigView.setId(getResId("n3_img1"));
        bigView.setScaleType(ImageView.ScaleType.FIT_START);
        LayoutParams p1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bigView, p1);
        // GONE rather than INVISIBLE, so the big image takes no layout space until setBigImage
        // shows it.
        bigView.setVisibility(GONE);

        iconView = new ImageView(getContext());
        iconView.setId(getResId("n1_t2_img"));
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        // This 10dp gap is reused as the icon's left margin and as the left and right margins of
        // the title and description.
        int left = dip2px(getContext(), 10);
        LayoutParams p2 = new LayoutParams(dip2px(getContext(), 40), dip2px(getContext(), 40));
        p2.leftMargin = left;
        p2.addRule(ALIGN_PARENT_LEFT);
        p2.addRule(CENTER_VERTICAL);
        addView(iconView, p2);
        // INVISIBLE keeps the icon's space, so the title and description, which are placed
        // relative to it, still lay out before an icon loads.
        iconView.setVisibility(INVISIBLE);


        buttonView = new TextView(getContext());
        buttonView.setId(getResId("n1_t2_btn"));
        buttonView.setTextColor(Color.parseColor("#99ffffff"));
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        buttonView.setText("✕");
        buttonView.setGravity(Gravity.CENTER);
        // setBackground exists only from API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonView.setBackground(getDrawable());
        } else {
            buttonView.setBackgroundDrawable(getDrawable());
        }
        int wh = dip2px(getContext(), 18);
        int margin = dip2px(getContext(), 4);
        LayoutParams p3 = new LayoutParams(wh, wh);
        // Pinned 4dp in from the top-left corner. It is added after the icon, so it draws over
        // anything that overlaps it there.
        p3.setMargins(margin, margin, 0, 0);
        p3.addRule(ALIGN_PARENT_TOP);
        p3.addRule(ALIGN_PARENT_LEFT);
        addView(buttonView, p3);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n1_t2_title"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll forever, but it only moves while the view
        // is selected, which the setters arrange.
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setHorizontallyScrolling(true);
        LayoutParams p4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title aligns to the icon's top edge and the description to its bottom edge, so both
        // rows share the icon's height. The id must equal the one set on iconView for the rules to
        // resolve.
        p4.addRule(ALIGN_TOP, getResId("n1_t2_img"));
        p4.addRule(RIGHT_OF, getResId("n1_t2_img"));
        p4.setMargins(left, 0, left, 0);
        addView(titleView, p4);
        titleView.setVisibility(INVISIBLE);


        descView = new TextView(getContext());
        descView.setId(getResId("n1_t2_desc"));
        descView.setTextColor(Color.WHITE);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setSingleLine(true);
        descView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        descView.setMarqueeRepeatLimit(-1);
        descView.setHorizontallyScrolling(true);
        LayoutParams p5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p5.addRule(RIGHT_OF, getResId("n1_t2_img"));
        p5.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        p5.setMargins(left, 0, left, 0);
        addView(descView, p5);
        descView.setVisibility(INVISIBLE);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        LayoutParams p6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p6.addRule(ALIGN_PARENT_BOTTOM);
        p6.addRule(ALIGN_PARENT_RIGHT);
        addView(logoView, p6);
        logoView.setVisibility(INVISIBLE);
        aQuery = new AQuery(this);
    }


    /**
     * initViews and the setters call this with the same names, so the lookup must return the same
     * id each time for find() to reach the children.
     */
    private int getResId(String idName) {
        return ResourceFinder.getInstance(getContext()).getViewId(idName);
    }

    /**
     * Filled oval behind the close glyph; it is stretched to the 18dp square set in initViews.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#80000000"));
        gd.setCornerRadius(dip2px(getContext(), 9));
        return gd;
    }

    /**
     * With density 2 and height 120px, 10dp is 20px, so the icon is 100px square; 50dp is 100px,
     * so scaleH is 1.2 and title and description become 18sp and 15.6sp.
     */
    public void setHeight(int height) {
        this.height = height;
        LayoutParams p7 = (LayoutParams) iconView.getLayoutParams();
        p7.width = height - dip2px(getContext(), 10);
        p7.height = p7.width;
        iconView.setLayoutParams(p7);
        float scaleH = (float) this.height / dip2px(getContext(), 50);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * scaleH);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * scaleH);
    }

    @Override
    public void setText(String desc) {
        if (descView != null) {
            descView.setText(desc);
            descView.setVisibility(VISIBLE);
            // Selecting the view starts the marquee scroll set up in initViews; without it, long
            // text would just be cut off.
            descView.setSelected(true);
        }

    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            titleView.setSelected(true);
        }

    }

    @Override
    public void setLogoImage(String url) {
        try {
            // In AQuery, false/true means skip the memory cache but use the file cache. The logo
            // is made visible when the request starts, not when the image arrives.
            aQuery.find(getResId("n2_t2_img")).image(url, false, true);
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
            aQuery.find(getResId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
                // Unlike the URL variant, which keeps WRAP_CONTENT, a bitmap logo is forced
                // square, with both sides set to DeUtil.dip2px of 20.
                LayoutParams p8 = (LayoutParams) logoView.getLayoutParams();
                p8.width = DeUtil.dip2px(getContext(), 20);
                p8.height = p8.width;
                logoView.setLayoutParams(p8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setImages(List<String> imgs) {
        try {
            // Only the first URL is used, as the icon. An empty or null list throws inside the
            // try, the error is printed, and the icon stays invisible.
            aQuery.find(getResId("n1_t2_img")).image(imgs.get(0), false, true);
            if (iconView != null) iconView.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setBigImage(String imgUrl) {
        try {
            aQuery.find(getResId("n3_img1")).image(imgUrl, false, true);
            if (bigView != null) bigView.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the URL variant, but loads a local drawable resource id.
     */
    public void setBigImage(int resId) {
        try {
            aQuery.find(getResId("n3_img1")).image(resId);
            if (bigView != null) bigView.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This layout has no media area, so the media and playback calls of the interface have no
     * effect here.
     */
    @Override
    public void setMediaImage(String imgUrl) {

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

    public void setTitleFontSize(float textSize) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * A string that Color.parseColor rejects is swallowed, and the current color stays.
     */
    public void setTitleColor(String textColor) {
        if (titleView != null) {
            try {
                titleView.setTextColor(Color.parseColor(textColor));
            } catch (Exception e) {
            }
        }
    }

    public void setSubtitleFontSize(float textSize) {
        if (descView != null) {
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void setSubtitleColor(String textColor) {
        if (descView != null) {
            try {
                descView.setTextColor(Color.parseColor(textColor));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel for positive values: at density 1.5, 10dp gives 15.5,
     * which becomes 15, and 11dp gives 17.0, which becomes 17.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
