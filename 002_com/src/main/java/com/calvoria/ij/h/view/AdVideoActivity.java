/*
 * Builds its whole screen in code and plays one native reward ad. A receiver registered on the key
 * as its action does one of two things: it updates the app download status text, or it binds the
 * video once the material has loaded. Video ads (pattern type 2) bind and play once loaded and
 * show a countdown; the reward is granted on completion. Any other ad type grants the reward at
 * once. The close button appears after completion, after an error or after an immediate reward.
 * Closing notifies the listener, and onDestroy unregisters the receiver and drops the key.
 */
package com.calvoria.ij.h.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.RewardNativeWrap;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

/**
 * 原生视频激励广告播放页(竖屏)，由 RewardNativeAd 启动：
 * intent 的 "key" 取 ADShow.wRNM 存入的 RewardNativeWrap，播放完成后发放激励，关闭时回调 onClose
 */
public class AdVideoActivity extends Activity {
    private static final String TAG = "AdVideoActivity";

    /**
     * Both the lookup key of the ad in ADShow and the broadcast action this activity listens for.
     */
    private String key;
    private RewardNativeWrap wrap;
    private NativeMediaADData adData;

    private FrameLayout rootView;
    private MediaView mediaView;
    private ImageView imageView;
    private TextView countDownView;
    private TextView closeView;
    private TextView actionView;

    /**
     * videoBound stops bindVideo from running twice when the video is already loaded and a load
     * broadcast also arrives. rewarded makes the reward fire once. paused records that onPause
     * stopped playback, so onResume restarts only then.
     */
    private boolean videoBound;
    private boolean rewarded;
    private boolean paused;
    /**
     * Video length in ms, set by onVideoReady; the countdown subtracts the play position from it.
     */
    private long duration;

    /**
     * Created during activity construction on the main thread, so posted runnables run on the main
     * looper.
     */
    private final Handler handler = new Handler();

    // 倒计时
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself only while the ad is playing, so a pause, a stop or
            // completion ends it even without removeCallbacks.
            if (adData != null && adData.isPlaying()) {
                // Remaining time rounded to whole seconds: duration 15000 ms with position 12300
                // ms gives 2.7, shown as 3s. A position past the duration is clamped to 0s.
                long s = Math.round((duration - adData.getCurrentPosition()) / 1000.0);
                countDownView.setText(Math.max(s, 0) + "s");
                handler.postDelayed(this, 500);
            }
        }
    };

    // RewardNativeAd 以 key 为 action 发出：视频素材加载完成、应用下载状态(appstatus)
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with "appstatus" refreshes the button text; any other broadcast on the
            // key is treated as "video loaded".
            if (intent.hasExtra("appstatus")) {
                actionView.setText(TsUtil.getNativeADSts(intent.getIntExtra("appstatus", 0)));
            } else {
                bindVideo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getIntent().getStringExtra("key");
        // A missing key, an object of the wrong type or null adData finishes the activity before
        // any view or receiver exists. wrap then stays null, which onDestroy and close rely on.
        Object obj = key == null ? null : ADShow.getInstance().gRNM(key);
        if (!(obj instanceof RewardNativeWrap) || ((RewardNativeWrap) obj).adData == null) {
            NSLog.e("ad", "adVideo.onCreate", new Exception("no ad data for key " + key));
            finish();
            return;
        }
        wrap = (RewardNativeWrap) obj;
        adData = wrap.adData;

        // Views come first because the receiver and the code below write to actionView.
        initView();
        // From Android 13 (TIRAMISU) the receiver is registered as not exported, so only the app's
        // own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(key), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(key));
        }

        // Loads the cover image with file cache and without memory cache. It stays as the backdrop
        // for non-video ads and until a video binds.
        new AQuery(this).id(imageView).image(adData.getImgUrl(), false, true);
        if (adData.isAPP()) {
            actionView.setText(TsUtil.getNativeADSts(adData.getAPPStatus()));
        }
        // Exposure is reported as soon as the view tree is set, before any video plays.
        adData.onExposured(rootView);

        // 2: 视频广告
        if (adData.getAdPatternType() == 2) {
            // An already loaded video binds now. Otherwise preLoadVideo starts, and the load
            // broadcast later calls bindVideo.
            if (adData.isVideoLoaded()) {
                bindVideo();
            } else {
                adData.preLoadVideo();
            }
        } else {
            // 图片广告展示即发放激励
            reward();
            closeView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        // Taps that no child consumes count as ad clicks; closeView has its own listener, so
        // tapping it only closes.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adData.onClicked(v);
            }
        });

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rootView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Hidden until bindVideo swaps it in for the image view.
        mediaView = new MediaView(this);
        mediaView.setVisibility(View.GONE);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.gravity = Gravity.CENTER;
        rootView.addView(mediaView, mlp);

        // 10 dp in pixels, used as the margin of every overlay and as the action bar's padding.
        int m = dip2px(10);
        countDownView = new TextView(this);
        countDownView.setTextColor(Color.WHITE);
        countDownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countDownView.setVisibility(View.GONE);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.LEFT | Gravity.TOP;
        clp.setMargins(m, m, m, m);
        rootView.addView(countDownView, clp);

        closeView = new TextView(this);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        // Hidden until closing is allowed; onBackPressed checks this same visibility.
        closeView.setVisibility(View.GONE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(dip2px(36), dip2px(36));
        xlp.gravity = Gravity.RIGHT | Gravity.TOP;
        xlp.setMargins(m, m, m, m);
        rootView.addView(closeView, xlp);

        actionView = new TextView(this);
        actionView.setTextColor(Color.WHITE);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Starts as the ad title; for app ads, onCreate and appstatus broadcasts replace it with
        // download status text.
        actionView.setText(adData.getTitle());
        actionView.setGravity(Gravity.CENTER);
        actionView.setBackgroundColor(Color.parseColor("#80000000"));
        actionView.setPadding(m, m, m, m);
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.gravity = Gravity.BOTTOM;
        rootView.addView(actionView, alp);

        setContentView(rootView);
    }

    /**
     * 视频素材加载完成后绑定并播放
     */
    private void bindVideo() {
        // videoBound is set before binding, so a repeated load broadcast or a non-video ad returns
        // here without rebinding.
        if (videoBound || adData == null || adData.getAdPatternType() != 2) {
            return;
        }
        videoBound = true;
        mediaView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        adData.bindView(mediaView, false);
        adData.setMediaListener(new MediaListener() {
            @Override
            public void onVideoReady(long videoDuration) {
                duration = videoDuration;
                countDownView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoStart() {
                // Volume is switched on at every start, then the countdown loop begins.
                adData.setVolumeOn(true);
                handler.post(countDown);
            }

            @Override
            public void onVideoPause() {
                handler.removeCallbacks(countDown);
            }

            @Override
            public void onVideoComplete() {
                handler.removeCallbacks(countDown);
                countDownView.setVisibility(View.GONE);
                // The reward comes before the close button, so the listener already has onReward
                // when the user can leave.
                reward();
                closeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoError(AdError error) {
                handler.removeCallbacks(countDown);
                NSLog.e("ad", "adVideo.onVideoError", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                // The error is passed on without a reward; the close button still appears so the
                // user can exit.
                if (wrap.listener != null) {
                    wrap.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
                closeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReplayButtonClicked() {
            }

            @Override
            public void onADButtonClicked() {
            }

            @Override
            public void onFullScreenChanged(boolean inFullScreen) {
            }
        });
        adData.play();
    }

    private void reward() {
        // The flag keeps onReward to a single call per activity, even if completion is reported
        // again.
        if (!rewarded) {
            rewarded = true;
            NSLog.i(TAG, "激励广告激励发放");
            if (wrap.listener != null) {
                wrap.listener.onReward();
            }
        }
    }

    private void close() {
        // wrap is null only when onCreate bailed out; then the activity just finishes.
        if (wrap != null && wrap.listener != null) {
            wrap.listener.onClose();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // 可关闭后才允许返回
        if (closeView == null || closeView.getVisibility() == View.VISIBLE) {
            // closeView is null only if onCreate returned before initView, so back then closes at
            // once.
            close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only a bound video that is actually playing, and marks paused so onResume restarts
        // only what was stopped here.
        if (adData != null && videoBound && adData.isPlaying()) {
            adData.stop();
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adData != null && paused) {
            adData.play();
            paused = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps the countdown from running against a destroyed activity.
        handler.removeCallbacks(countDown);
        if (wrap != null) {
            // A non-null wrap means the receiver was registered; the catch keeps a failed
            // unregister from skipping the removal below.
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Drops the stored ad for this key from ADShow once the page is gone.
            ADShow.getInstance().rRNM(key);
        }
        super.onDestroy();
    }

    private int dip2px(float dp) {
        // dp times screen density, plus 0.5 to round: 10 dp at density 2.75 gives 27.5 + 0.5,
        // which becomes 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
