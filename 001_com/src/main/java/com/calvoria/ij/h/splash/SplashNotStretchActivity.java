/*
 * Abstract splash screen that builds its own layout in code and obtains three runtime permissions
 * where the platform needs them. It then asks ADShow to place a splash ad into a FrameLayout.
 * Subclasses supply colors and drawables and decide where gotoActivity leads: it is called with
 * true when the ad fails, and with false when the ad ends or permissions are refused. The
 * ADSplashListener callbacks and the lifecycle share canJump, so the screen is left while the
 * activity is in the foreground, and gotoSetting carries a trip to system settings across to
 * onResume.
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

public abstract class SplashNotStretchActivity extends Activity implements ADSplashListener {

    /**
     * The FrameLayout assigned in onCreate that the ad is placed into; it is also the view whose
     * message queue delays showSplash.
     */
    private ViewGroup container;
    private ADShow.ADSplash splash;
    /**
     * Set true by onResume and false by onPause. proceedAfterSplash reads it to decide whether to
     * leave now or wait for the next resume.
     */
    public boolean canJump = false;
    /**
     * Set when the user opens app settings from the permission dialog, so the next onResume
     * re-checks permissions once and then clears it.
     */
    public boolean gotoSetting = false;

    /**
     * Formatted with the whole seconds left, by onTick.
     */
    private final static String SKIP_FORMAT = "点击跳过 %d";
    private TextView skipButton;
    private ImageView splashImage;
    private ImageView logoImage;

    /**
     * Rounds to the nearest pixel: at density 1.5, 45dp gives 45*1.5+0.5 = 68.0, which is cast to
     * 68.
     */
    private int dipToPx(float valueInDp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (valueInDp * density + 0.5f);
    }

    /**
     * Collects whichever of the three permissions are not yet granted. With none missing it goes
     * straight to the splash; otherwise it asks for just those under request code 1024, which
     * onRequestPermissionsResult checks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        List<String> needPermissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager
                .PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (needPermissions.size() == 0) {
            showSplash(SplashNotStretchActivity.this, container, skipButton, this, 0);
        } else {
            String[] array = new String[needPermissions.size()];
            needPermissions.toArray(array);
            requestPermissions(array, 1024);
        }
    }

    /**
     * Posts the work on the field container's queue with a 500 ms delay rather than running it at
     * once. Any exception thrown by addSplash sends the user on with gotoActivity(true). The
     * timeout of 0 and the false flag are passed to ADShow unchanged.
     */
    private void showSplash(final Activity activity, final ViewGroup container, final View skipContainer,
                            final ADSplashListener listener, final int timeout){
        this.container.postDelayed(new Runnable() {
            public void run() {
                try {
                    splash = ADShow.getInstance()
                            .addSplash(activity, container, skipContainer, timeout, false, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    gotoActivity(true);
                }
            }
        }, 500);
    }

    /**
     * Returns false at the first denied entry. An empty array yields true, so a request that comes
     * back with no results counts as granted.
     */
    private boolean allGranted(int[] grantResults) {
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both conditions are needed: any other request code, or any single denial, falls through
        // to the dialog.
        if (requestCode == 1024 && allGranted(grantResults)) {
            showSplash(SplashNotStretchActivity.this, container, skipButton, this, 0);
        } else {
            // Neither the back key nor an outside touch can dismiss this dialog, so the user must
            // pick settings or decline. Declining calls gotoActivity(false) and skips the ad.
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashNotStretchActivity.this);
            builder.setMessage("应用需要位置、读取IMEI、访问手机存储必要的权限！\n去打开所需要的权限。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            // Picked up in onResume when the user comes back from settings.
                            gotoSetting = true;
                        }
                    }).setNegativeButton("不了", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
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
     * A two-step handshake. In the foreground canJump is already true, so the user is sent on.
     * While paused it is false, so this only arms canJump, and the next onResume calls this again,
     * which then leaves.
     */
    private void proceedAfterSplash() {
        if (canJump) {
            gotoActivity(false);
        } else {
            canJump = true;
        }
    }

    protected abstract void gotoActivity(boolean isError);

    protected abstract int getBackgroundColor();

    protected abstract Drawable getLogoDrawable();

    protected abstract Drawable getSplashDrawable();

    protected abstract boolean showLogo();

    /**
     * Background of the skip label: a semi-transparent black rectangle with a 45dp corner radius.
     */
    private GradientDrawable createSkipBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#80000000"));
        shape.setCornerRadius(dipToPx(45));
        return shape;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADShow is set up here, before the delayed showSplash reaches ADShow.getInstance().
        ADShow.init(this);

        FrameLayout.LayoutParams rootFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rootRelativeLayout = new RelativeLayout(this);
        int backgroundColor = getBackgroundColor();
        // If the subclass color cannot be applied, the root falls back to fully transparent.
        try {
            rootRelativeLayout.setBackgroundColor(backgroundColor);
        } catch (Exception e) {
            e.printStackTrace();
            rootRelativeLayout.setBackgroundColor(Color.parseColor("#00000000"));
        }

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootRelativeLayout.addView(linearLayout, linearLayoutParams);

        // Weight 1 lets the ad container fill whatever height the logo below it does not use.
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        linearLayout.addView(frameLayout, frameLayoutParams);
        container = frameLayout;

        logoImage = new ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.addView(logoImage, logoParams);
        Drawable logoDrawable = getLogoDrawable();
        // showLogo decides visibility, but a null drawable overrides it and hides the logo anyway.
        logoImage.setVisibility(showLogo() ? View.VISIBLE : View.GONE);
        if (null == logoDrawable) {
            logoImage.setVisibility(View.GONE);
        } else {
            logoImage.setImageDrawable(logoDrawable);
        }

        skipButton = new TextView(this);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        skipButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackground(createSkipBackground());
        } else {
            //noinspection deprecation
            skipButton.setBackgroundDrawable(createSkipBackground());
        }
        skipButton.setPadding(dipToPx(8), dipToPx(3), dipToPx(8), dipToPx(3));
        skipButton.setClickable(true);
        skipButton.setText("点击跳过");
        skipButton.setTextColor(Color.WHITE);
        // Starts INVISIBLE, so it keeps its slot at the top right. It is passed to addSplash as
        // skipContainer.
        skipButton.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams skipButtonParams =
                new RelativeLayout.LayoutParams(dipToPx(96), RelativeLayout.LayoutParams.WRAP_CONTENT);
        int m = dipToPx(16);
        skipButtonParams.setMargins(m, m, m, m);
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootRelativeLayout.addView(skipButton, skipButtonParams);

        // Added last, so it is drawn over the ad container and the skip label until onSuccess
        // hides it. FIT_XY stretches the drawable to the full screen, and a null drawable makes it
        // GONE from the start.
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams splashImageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootRelativeLayout.addView(splashImage, splashImageParams);
        Drawable splashImageDrawable = getSplashDrawable();
        if (null == splashImageDrawable) {
            splashImage.setVisibility(View.GONE);
        } else {
            splashImage.setImageDrawable(splashImageDrawable);
        }

        setContentView(rootRelativeLayout, rootFrameParams);

        // Runtime permission checks exist only from Android 6.0 (M); older versions go straight to
        // the splash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            showSplash(SplashNotStretchActivity.this, container, skipButton, this, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key events are consumed here instead of being passed to the default
        // handling, so they cannot close the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that a dismissal arriving while paused waits, instead of starting the next
        // activity in the background.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume both canJump and gotoSetting are false, so only the last line runs.
        // A true canJump here means onDismissed already arrived while paused.
        if (canJump) {
            proceedAfterSplash();
        } else if (gotoSetting) {
            gotoSetting = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needPermissions = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager
                        .PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
                    needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (needPermissions.size() == 0) {
                    showSplash(SplashNotStretchActivity.this, container, skipButton, this, 0);
                } else {
                    gotoActivity(false);
                }
            }
        }
        // Runs on every resume, marking the activity as foreground for proceedAfterSplash.
        canJump = true;
    }

    @Override
    public void onClicked() {

    }

    @Override
    public void onDismissed() {

        // Hands off to proceedAfterSplash, which leaves now or after the next resume.
        proceedAfterSplash();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds to whole seconds: 2400 ms gives 2 and 2600 ms gives 3. A result of 0 (under 500
        // ms) keeps the previous text.
        int val = Math.round(millisUntilFinished / 1000f);
        if (val > 0) {
            skipButton.setText(String.format(SKIP_FORMAT, val));
        }
    }

    @Override
    public void onError(ADError error) {
        // Any ad error sends the user on with isError set to true.
        gotoActivity(true);
    }

    @Override
    public void onSuccess() {
        // INVISIBLE rather than GONE, so the layout stays the same while the placeholder stops
        // covering the ad.
        splashImage.setVisibility(View.INVISIBLE);
    }
}
