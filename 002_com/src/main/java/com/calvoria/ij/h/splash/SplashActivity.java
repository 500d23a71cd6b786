/*
 * Shows a full-screen splash that hosts an ADShow splash ad, then hands off to the subclass
 * through gotoActivity. onCreate builds the views in code from the subclass's colour, logo and
 * placeholder image. On M and later it first checks three runtime permissions, then asks ADShow,
 * 500 ms later, to fill the ad container. ADSplashListener callbacks update the skip countdown,
 * hide the placeholder once the ad loads, and route errors and dismissal onward. canJump, toggled
 * by onPause, onResume and onDismissed, delays navigation until the activity is in the foreground.
 * gotoSetting carries a trip to the system settings page back into onResume.
 */
package com.calvoria.ij.h.splash;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SplashActivity extends Activity implements ADSplashListener {

    /**
     * True once the activity has resumed and not paused since, or once onDismissed ran while it
     * was paused. onDismissed navigates at once only when this is already true; otherwise the next
     * onResume does.
     */
    public boolean canJump = false;
    /**
     * Set when the permission dialog sends the user to the app's system settings page. The next
     * onResume clears it and re-checks permissions instead of waiting for the ad.
     */
    public boolean gotoSetting = false;
    private ImageView logoImage,splashImage;
    private TextView skipButton;
    private ViewGroup container;
    private ADShow.ADSplash splashAd;
    /**
     * Skip label with the remaining whole seconds appended, filled in by onTick.
     */
    private static final String SKIP_FORMAT = "点击跳过 %d";

    /**
     * Subclass hooks. The logo shows only when showLogo returns true and getLogoDrawable is
     * non-null. A null splash drawable hides the placeholder image, and getBackgroundColor colours
     * the root layout.
     */
    protected abstract boolean showLogo();
    protected abstract Drawable getLogoDrawable();
    protected abstract Drawable getSplashDrawable();
    protected abstract int getBackgroundColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADShow is initialised here, ahead of the addSplash call that showSplashAd posts later.
        ADShow.init(this);

        RelativeLayout rl = new RelativeLayout(this);
        int splashBackgroundColor = getBackgroundColor();
        // If applying the subclass colour throws, the root falls back to a fully transparent
        // colour (alpha 00).
        try {
            rl.setBackgroundColor(splashBackgroundColor);
        } catch (Exception e) {
            e.printStackTrace();
            rl.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A vertical column fills the screen. The ad container takes all leftover height through
        // weight 1, and the logo sits below it at its natural size.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        rl.addView(linearLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        container = new FrameLayout(this);
        linearLayout.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));


        logoImage = new ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.addView(logoImage, logoParams);

        Drawable logoDrawable = getLogoDrawable();
        // showLogo sets visibility first, but a null drawable then forces GONE, so showLogo true
        // with no drawable still hides the logo.
        logoImage.setVisibility(showLogo() ? View.VISIBLE:View.GONE);
        if (logoDrawable == null){
            logoImage.setVisibility(View.GONE);
        }else {
            logoImage.setImageDrawable(logoDrawable);
        }

        // Created INVISIBLE, so it keeps its space, and handed to ADShow as the skip view. After
        // this, only its text changes here, in onTick.
        skipButton = new TextView(this);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        skipButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackground(createSkipBackground());
        } else {
            skipButton.setBackgroundDrawable(createSkipBackground());
        }
        skipButton.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
        skipButton.setClickable(true);
        skipButton.setText("点击跳过");
        skipButton.setTextColor(Color.WHITE);
        skipButton.setVisibility(View.INVISIBLE);
        // 96 dp wide, 16 dp in from the top-right corner of the screen.
        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(dpToPx(96), ViewGroup.LayoutParams.WRAP_CONTENT);
        final int margin = dpToPx(16);
        skipParams.setMargins(margin, margin, margin, margin);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(skipButton, skipParams);

        // Added to the root last, so it draws above the ad container and the skip button and
        // covers them until onSuccess hides it. FIT_XY stretches the image to the whole screen
        // regardless of aspect ratio.
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addView(splashImage,p);

        Drawable splashDrawable = getSplashDrawable();
        if (splashDrawable == null){
            splashImage.setVisibility(View.GONE);
        }else {
            splashImage.setImageDrawable(splashDrawable);
        }
        // FrameLayout params make the root fill the window.
        setContentView(rl, params);

        // Runtime permissions exist only from M on, so older devices go straight to the ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }else {
            showSplashAd(this, container, skipButton, this, 0);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Collects only the permissions not yet granted. If none are missing, the ad starts at
        // once; otherwise the answer arrives in onRequestPermissionsResult with request code 1024.
        List<String> needRequestPermissionList = new ArrayList<>();

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needRequestPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (needRequestPermissionList.size() == 0) {
            showSplashAd(this, container, skipButton, this, 0);
        } else {
            String[] requestPermissions = new String[needRequestPermissionList.size()];
            needRequestPermissionList.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Returns false on the first denied entry. An empty array returns true because the loop never
     * runs.
     */
    private boolean allPermissionsGranted(final int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial, or a result for another request code, shows a dialog that back and outside
        // touches cannot dismiss, so the user must pick one of its two buttons.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            showSplashAd(this, container, skipButton, this, 0);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("应用需要位置、读取IMEI、访问手机存储必要的权限！\n去打开所需要的权限。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's detail page in system settings; gotoSetting makes
                            // onResume re-check permissions when the user returns.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                            gotoSetting = true;
                        }
                    })
                    .setNegativeButton("不了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves the splash with isError false.
                            gotoActivity(false);
                        }
                    });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Waits 500 ms on the container's UI queue before asking ADShow to attach the ad; every caller
     * here passes timeout 0. If addSplash throws, gotoActivity(true) leaves the splash.
     */
    private void showSplashAd(final Activity activity,final ViewGroup container,final View skipView,final ADSplashListener splashListener,final int timeout){
        this.container.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    splashAd = ADShow.getInstance().addSplash(activity, container, skipView,timeout, splashListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    gotoActivity(true);
                }
            }
        },500);

    }

    @Override
    public void onSuccess() {
        // Hides the placeholder that covered the ad; INVISIBLE keeps its layout space.
        splashImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClicked() { }

    @Override
    public void onTick(long l) {
        // Rounds to whole seconds: 4600 gives 5 and 1499 gives 1. Anything under 500 rounds to 0
        // and leaves the previous label in place.
        int value  = Math.round(l / 1000f);
        if (value > 0) {
            skipButton.setText(String.format(SKIP_FORMAT, value));
        }
    }

    @Override
    public void onDismissed() {
        // Goes through canJump so navigation waits until the activity is in the foreground.
        proceedAfterSplash();
    }

    @Override
    public void onError(ADError adError) {
        // Load failures leave right away with isError true, whether or not the activity is paused.
        gotoActivity(true);
    }

    /**
     * A call while canJump is false only arms it; a call that finds it true navigates. Example:
     * the user taps the ad, so onPause clears canJump and onDismissed sets it; on return, onResume
     * calls this again and navigates.
     */
    private void proceedAfterSplash() {
        if (canJump) {
            gotoActivity(false);
        } else {
            canJump = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes a dismissal that happens in the background wait for onResume.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True here only when onDismissed has armed the flag since the last pause.
        if (canJump) {
            proceedAfterSplash();
        } else {
            // Back from the settings page: if all three permissions are now granted the ad starts,
            // otherwise the splash is left without it.
            if (gotoSetting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gotoSetting = false;
                List<String> needRequestPermissionList = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    needRequestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    needRequestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    needRequestPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (needRequestPermissionList.size() == 0) {
                    showSplashAd(this, container, skipButton, this, 0);
                }else {
                    gotoActivity(false);
                }
            }
        }
        // Arms canJump while in the foreground, so a later onDismissed navigates directly.
        canJump = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back and home key events so they do not close the splash; other keys get
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }else {
            return super.onKeyDown(keyCode,event);
        }
    }

    /**
     * Called to leave the splash. isError is true when the ad failed or addSplash threw, and false
     * after a normal dismissal or a permission refusal.
     */
    protected abstract void gotoActivity(boolean isError);

    /**
     * Converts dp to whole pixels, rounding to nearest: at density 1.5, 3 dp gives 4.5 + 0.5 = 5
     * px.
     */
    private int dpToPx(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Half-transparent black (alpha 0x80) rectangle. A 45 dp corner radius on a button only one
     * text line tall gives it rounded ends.
     */
    private GradientDrawable createSkipBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#80000000"));
        shape.setCornerRadius(dpToPx(45));
        return shape;
    }

}
