/*
 * Shows a splash ad in its own activity, started by SplashManager with "target" and "fetchDelay"
 * extras, and finishes with result code 2 when the ad ends, fails or permissions are refused.
 * onCreate builds the layout in code, then either requests missing runtime permissions or goes
 * straight to fetchSplashAD, which waits 500 ms before asking ADShow for the ad. The SDK reports
 * back through the ADSplashListener methods, and each one broadcasts an event name with target
 * appended. The canJump flag is toggled by onPause, onResume and next, and it holds back finishing
 * until the activity is in the foreground again.
 */
package com.calvoria.ij.h.ane;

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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;

import java.util.ArrayList;
import java.util.List;

public class ADSplashNotStretchActivity extends Activity implements ADSplashListener{
    //一个开屏的管理类
    private ADShow.ADSplash splashAD;
    //是初始化的容器
    private ViewGroup container;
    //跳过按钮
    private TextView skipView;
    //广告加载前显示的占位图
    private ImageView splashHolder;
    //底部logo
    private ImageView logoView;
    //跳过的提示时间
    private static final String SKIP_TEXT = "点击跳过 %d";
    
    /**
     * True while the activity is in the foreground, or after the ad was dismissed in the
     * background. It is set at the end of onResume and cleared in onPause, and next reads it to
     * choose between finishing now and finishing on the next onResume.
     */
    public boolean canJump = false;
    /**
     * Set when the permission dialog sends the user to the app settings page, so that onResume
     * checks the permissions again on return.
     */
    public boolean gotoSetting = false;
    /**
     * Appended to every broadcast event name so the caller can tell splash requests apart; target
     * "main" turns onSuccess into "ad_splash_onSuccessmain".
     */
    private String target = "";
    /**
     * Read from the launching intent (default 0) and handed to ADShow unchanged.
     */
    private int fetchDelay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ADShow.init(this);
        /**
         * 1. 设置布局
         */
        RelativeLayout root = new RelativeLayout(this);
        //布局的背景色
        int backgroundColor = getBackgroundColor();
        // getBackgroundColor can be overridden; if applying its colour throws, the root falls back
        // to fully transparent.
        try {
            root.setBackgroundColor(backgroundColor);
        }
        catch (Exception e) {
            e.printStackTrace();
            root.setBackgroundColor(Color.parseColor("#00000000"));
        }
        FrameLayout.LayoutParams rootLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams rootLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		root.addView(linearLayout, rootLayoutParam);
		
		FrameLayout splashContainer = new FrameLayout(this);
		container = splashContainer;
		LayoutParams splashLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the ad container fill the column except for the height the logo below it
		// takes.
		splashLp.weight = 1;
		linearLayout.addView(splashContainer, splashLp);
		
		logoView = new ImageView(this);
		LayoutParams logoParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParam.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayout.addView(logoView, logoParam);
        Drawable logoDrawable = getLogoDrawable();
        // The logo is visible only when showLogo is true and a drawable exists; with this class's
        // defaults it is hidden.
        logoView.setVisibility(showLogo() ? View.VISIBLE : View.GONE);
        if (logoDrawable != null) {
            logoView.setImageDrawable(logoDrawable);
        }else {
            //如果不需要logo的时候隐藏掉
            logoView.setVisibility(View.GONE);
        }
        
        //设置skipview的样式
        skipView = new TextView(this);
        skipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        skipView.setGravity(Gravity.CENTER);
        // setBackground exists from API 16; older versions use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //设置背景颜色
            skipView.setBackground(getDrawable());
        }
        else {
            //设置背景颜色
            skipView.setBackgroundDrawable(getDrawable());
        }
        //设置padding
        skipView.setPadding(dp2px(8), dp2px(3), dp2px(8), dp2px(3));
        
        skipView.setClickable(true);
        skipView.setText("点击跳过");
        skipView.setTextColor(Color.WHITE);
        // INVISIBLE rather than GONE, so the view keeps its place; onTick later replaces the text
        // with a countdown.
        skipView.setVisibility(View.INVISIBLE);
        // 96dp wide and pinned 16dp from the top and right edges of the root.
        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(dp2px(96),
                LayoutParams.WRAP_CONTENT);
        int margin = dp2px(16);
        skipParams.setMargins(margin, margin, margin, margin);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(skipView, skipParams);

        // FIT_XY stretches the placeholder image to the whole screen without cropping.
        splashHolder = new ImageView(this);
      	//set splash is not crop
		splashHolder.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams splasHolderParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Added last, so the placeholder is drawn over the ad container and skip view until
        // onSuccess hides it.
        root.addView(splashHolder, splasHolderParams);
        Drawable splashDrawable = getSplashDrawable();
        // With no placeholder drawable, which is the default, the holder is GONE and the ad area
        // shows from the start.
        if (splashDrawable != null) {
            splashHolder.setImageDrawable(splashDrawable);
        }
        else {
            splashHolder.setVisibility(View.GONE);
        }
        setContentView(root, rootLayout);

        // Reads the extras that SplashManager puts in the intent; if a key is missing, target
        // falls back to empty and the delay to zero.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            target = bundle.getString("target", "");
            fetchDelay = bundle.getInt("fetchDelay", 0);
        }

        // Runtime permissions exist only from Android 6.0, so older versions fetch the ad straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// check and request permission
            checkAndRequestPermission();
        } else {// has all permissions, ad go!
            fetchSplashAD(this, container, skipView, this, fetchDelay);
        }
    }

    /**
     * get runtime permission
     */
    // here SDK_INT >= 6.0
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Collects the phone-state, external-storage and fine-location permissions that are not
        // granted. It requests them in one call with code 1024, which onRequestPermissionsResult
        // checks, and fetches the ad at once if none are missing.
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // if there is at least one permission need to check and has not been
        // granted.
        if (lackedPermission.size() != 0) {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        } else {// has all permissions, ad go!
            fetchSplashAD(this, container, skipView, this, fetchDelay);
        }
    }

    /**
     * Returns false at the first denied entry; an empty array counts as all granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both the code 1024 and a grant for every requested permission are needed; any denial or
        // another code shows the dialog.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {// success to go on
            fetchSplashAD(this, container, skipView, this, fetchDelay);
        } else {// failed to go on, ask user interactive
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("应用需要位置、读取IMEI、访问手机存储必要的权限！\n去打开所需要的权限。").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 跳转到应用程序详情页
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    // Tells onResume to check the permissions again when the user comes back from
                    // the settings page.
                    gotoSetting = true;
                }
            }).setNegativeButton("不了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Refusing finishes the activity without showing an ad.
                    gotoActivity(false);
                }
            });
            // Back and outside touches cannot dismiss the dialog, so the user must pick one of the
            // two buttons.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 延迟500毫秒后拉取开屏广告
     */
    private void fetchSplashAD(final Activity activity, ViewGroup adContainer, View skipContainer,
            final ADSplashListener adListener, int fetchDelay) {

        // Runs on the UI thread 500 ms after posting, once the layout from onCreate is in place.
        // The request uses this method's parameters, not the fields.
        this.container.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    splashAD = ADShow.getInstance().addSplash(activity, adContainer, skipContainer, fetchDelay,
                    		isFitXY(), adListener);					 
                }
				catch (Exception e) {
                        e.printStackTrace();
                        // If ADShow throws while adding the splash, the activity finishes right
                        // away.
                        gotoActivity(true);
                }
            }
        }, 500);
    }

	@Override
	public void onSuccess() {
		//如果不是成功的广告的时候，需要显示splashHolder，否则不需要显示
        splashHolder.setVisibility(View.INVISIBLE);
       	AneEventBroadcast.broadcast(SplashManager.onSuccess + target, "");
	}

	@Override
	public void onClicked() {
      	AneEventBroadcast.broadcast(SplashManager.onClick + target, "");
	}

	@Override
	public void onTick(long millisUntilFinished) {
        // 显示的时间
        int round = Math.round(millisUntilFinished / 1000f);
        // Rounds to the nearest second: 4600 ms gives 4.6 and shows "点击跳过 5". Below 500 ms the
        // value rounds to 0, so the previous text stays.
        if (round > 0) {
            skipView.setText(String.format(SKIP_TEXT, round));
        }
	}

	@Override
	public void onDismissed() {
		// next finishes now if the activity is in the foreground, or leaves it to onResume; the
		// broadcast is sent either way.
		next();
    	AneEventBroadcast.broadcast(SplashManager.onDismiss + target, "");
	}

	@Override
	public void onError(ADError adError) {
        // Finishes first, then broadcasts the SDK error code and message joined by a comma.
        gotoActivity(true);
    	AneEventBroadcast.broadcast(SplashManager.onError + target,
                adError.getErrorCode() + "," + adError.getErrorMsg());
	}
	
    /**
     * 下一首页面
     * <p>
     * 如果开屏结束前 可以直接跳转到下一个页面
     */
    private void next() {
		// If canJump is true the activity is visible and finishes now. Otherwise it sets canJump,
		// so the next onResume calls next again and finishes then.
		if (canJump) {
	        gotoActivity(false);
	    } else {
	        canJump = true;
	    }
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing canJump makes a dismissal that arrives while the activity is in the background
        // wait for onResume instead of finishing unseen.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dismissal that came while paused left canJump set, so coming back to the activity
        // finishes it here.
        if (canJump) {
            next();
        } else if (gotoSetting) {
            // while back from app settings,to check whether permission granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// check and request permission
                // Checks the same three permissions as checkAndRequestPermission; if any is still
                // missing, the user is not asked again and the activity finishes.
                List<String> lackedPermission = new ArrayList<String>();
                if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
                }

                if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // if there is at least one permission need to check and has not been
                // granted.
                if (lackedPermission.size() == 0) {
                    // has all permissions, ad go!
                    fetchSplashAD(this, container, skipView, this, fetchDelay);
                } else {
                    gotoActivity(false);
                }
            }
        }
        // Marks the activity as in the foreground; on the first resume after onCreate both flags
        // are false, so this is the only effect.
        canJump = true;

    }

    /**
     * 开屏页一定要禁止用户对返回按钮的控制，否则将可能导致用户手动退出了App而广告无法正常曝光和计费
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so back cannot close the splash early.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * dp 和 px 转换
     *
     * @param dpValue
     */
    private int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 1.5, 3dp gives 4.5
        // + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    private GradientDrawable getDrawable() {
        // Background for the skip button: a semi-transparent black rectangle with a 45dp corner
        // radius.
        int cornerRadius = dp2px(45);// 45dp 圆角半径
        int fillColor = Color.parseColor("#80000000");// 半透明黑色
        GradientDrawable drawable = new GradientDrawable();//创建drawable
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        //set the corner radius
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
	
    /**
     * 广告是否拉伸全屏（ADSplashActivity）
     */
    protected boolean isFitXY() {
        // Passed to ADShow.addSplash; this activity keeps false, and a subclass can override it to
        // stretch the ad.
        return false;
    }

    /**
     * 是否显示logo
     * @return 
     */
    protected boolean showLogo() {
        // Like getLogoDrawable, getSplashDrawable and getBackgroundColor, this is an override
        // point that onCreate reads once.
        return false;
    }

    /**
     * return logo drawable
     */
    protected Drawable getLogoDrawable() {
        return null;
    }

    /**
     * return splash background drawable
     */
    protected Drawable getSplashDrawable() {
        return null;
    }

    /**
     * return top background color
     *
     * @return color
     */
    protected int getBackgroundColor() {
        // Fully transparent by default.
        return Color.parseColor("#00000000");
    }
	
    /**
     * jump to other activity
     */
    protected void gotoActivity(boolean isAdError) {
        // Reuses the launching intent as result data, tags it with result "splashFinish" and
        // result code 2, then finishes.
        Intent intent = getIntent();
        intent.putExtra("result", "splashFinish");
        setResult(2, intent);
        this.finish();
    }
}
