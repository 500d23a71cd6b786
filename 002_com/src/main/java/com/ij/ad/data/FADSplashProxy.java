/*
 * Loads one splash ad for a position id through AdManager, builds a full-screen SplashView from
 * the reply, and hands that view out for display with a skip countdown. The ResponseCallback
 * parses the JSON body into a NativeAdData and checks that the held Activity is still alive. Only
 * then does it create the view, wire the skip view, listener and click handler, and report
 * success. Every failure path goes through reportError or reportNoAd, which notify the listener
 * and ReportHelper. showSplash returns the prepared view once and starts its countdown, whose
 * runnable reads the proxy's countDownPaused flag that setCountDownStopped toggles from outside.
 */
package com.ij.ad.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADSplashLisener;
import com.ij.fad.sdk.net.AdManager;
import com.ij.fad.sdk.net.AdRequestHandle;
import com.ij.fad.sdk.net.HttpResponse;
import com.ij.fad.sdk.net.ResponseCallback;
import com.elberix.util.FADLog;
import com.elberix.util.ReportHelper;
import com.elberix.util.ResourceFinder;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FADSplashProxy {
    public final String logTag = FADSplashProxy.class.getSimpleName();
    /**
     * Handle of the request in flight; loadSplash cancels any previous one before sending, and
     * onFailure clears it.
     */
    public AdRequestHandle requestHandle;
    public FADSplashLisener listener;
    public SplashView splashView;
    public String posId;
    public int loadState = 1;
    private String extraCode;
    /**
     * Weak so a pending request does not keep the Activity alive; code that needs the Activity
     * checks get() first.
     */
    private WeakReference<Activity> activityRef;
    /**
     * May be null; it is made visible once an ad loads, and without it SplashView runs no
     * countdown.
     */
    private View skipView;
    /**
     * Shared with SplashView.countDownTask: while true the task re-posts itself every second
     * without decrementing, so the countdown freezes instead of ending.
     */
    private boolean countDownPaused = false;
    private AdManager adManager = AdManager.getInstance();
    public ResponseCallback loadCallback = new ResponseCallback() {
        @Override
        public final void onResponse(final HttpResponse response) {
            // There are two status checks: the HTTP status here, then the StatusCode inside the
            // JSON body; an ad is built only when both are 200.
            if (response.statusCode == 200) {
                String body = response.body;

                try {
                    Log.i(logTag, "load splash fad:" + body);
                    JSONObject data = new JSONObject(body);
                    int statusCode = data.getInt("StatusCode");
                    if (statusCode == 200) {
                        JSONObject inf = data.getJSONObject("Data");
                        if (inf == null) {
                            reportNoAd();
                            return;
                        }

                        NativeAdData adData;
                        adData = new NativeAdData();
                        // Each key is required: getInt and getString throw JSONException when one
                        // is missing, which lands in the catch below as a parse error.
                        adData.actionType = inf.getInt("ActionType");
                        adData.actionUrl = inf.getString("ActionUrl");
                        adData.code = inf.getString("AdCode");
                        adData.desc = inf.getString("AdDesc");
                        adData.iconUrl = inf.getString("IconUrl");
                        adData.imgUrl = inf.getString("ImgUrl");
                        adData.title = inf.getString("Title");
                        adData.adType = inf.getInt("AdType");
                        // The ad shares this weak reference, so its click action also runs only
                        // while the Activity is alive.
                        adData.activityRef = activityRef;
                        adData.posId = posId;
                        boolean valid = false;
                        // The Activity must exist and not be finishing; isDestroyed exists only
                        // from API 17 (JELLY_BEAN_MR1), so older versions skip that check.
                        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                valid = true;
                            } else if (!activityRef.get().isDestroyed()) {
                                valid = true;
                            }
                        }

                        if (!valid) {
                            reportError(-1, "activity invalid");
                            return;
                        }

                        splashView = new SplashView(activityRef.get());
                        // setSkipView reads the skip view's current text as the countdown label,
                        // so it must run before any countdown text is written; a label of Skip
                        // later shows as Skip 5.
                        splashView.setSkipView(skipView);
                        splashView.setListener(listener);
                        splashView.setImage(adData.getImgUrl());
                        splashView.setOnClickListener(adData);
                        if (skipView != null) {
                            skipView.setVisibility(View.VISIBLE);
                        }


                        ReportHelper.reportEvent(null, posId, 1);
                        reportLoaded();
                    } else {
                        // Passes the body's StatusCode and MsgInfo to the listener; a missing
                        // MsgInfo throws and is reported as a parse error instead.
                        reportError(statusCode, data.getString("MsgInfo"));
                    }
                } catch (Exception e) {
                    // Catches anything thrown after the body arrives, including from view creation
                    // or listener callbacks, and reports it as code -1.
                    Log.e(logTag, "解析body[" + body + "]失败", e);
                    reportError(-1, "parse splash fad error");
                }
                return;
            }
            reportError(-1, "load splash fad error");
        }

        @Override
        public final void onFailure(Throwable error) {
            error.printStackTrace();
            reportError(-1, "load splash fad failure");
            // Cleared so the next loadSplash has no handle to cancel.
            requestHandle = null;
        }
    };

    public FADSplashProxy(Activity activity, View skipView, String extraCode, String posId, FADSplashLisener listener) {
        activityRef = new WeakReference<Activity>(activity);
        this.skipView = skipView;
        this.listener = listener;
        this.extraCode = extraCode;
        this.posId = posId;
    }

    /**
     * Static setter for the pause flag; the countdown of this proxy's SplashView picks it up on
     * its next tick, within about one second.
     */
    public static void setCountDownStopped(FADSplashProxy proxy, boolean stopped) {
        proxy.countDownPaused = stopped;
    }

    /**
     * Starts one request whose result arrives in loadCallback, which builds the splashView that
     * showSplash later hands out.
     */
    private void loadSplash() {
        loadState = 1;
        // Trimming makes a blank id such as three spaces count as missing, which is reported as
        // error -1.
        if (posId == null || posId.trim().length() == 0) {
            reportError(-1, "pos id is null");
            return;
        }
        if (requestHandle != null) {
            requestHandle.cancel();
            requestHandle = null;
        }
        FADLog.logDebug(logTag, "load fad splash begin");
        ReportHelper.reportEvent(null, posId, 0);
        requestHandle = AdManager.requestAd(posId, loadCallback);
    }

    // Hands out the prepared splash view once and starts its countdown.
    private View showSplash() {
        View view = null;
        if (splashView != null) {
            // Event code 3 and onAdShow happen only when a view was prepared.
            ReportHelper.reportEvent(null, posId, 3);
            if (listener != null) {
                listener.onAdShow();
            }
            view = splashView;
            // The countdown starts here, when the view is handed out, not when the ad loads.
            splashView.startCountDown();
        }
        // Clearing it means a second call returns null with no report, so each loaded ad is shown
        // at most once.
        splashView = null;
        return view;
    }

    /**
     * Notifies the listener, then ReportHelper with the message, then logs; the new Exception only
     * supplies a stack trace for the log.
     */
    public final void reportError(int code, String msg) {
        if (listener != null) {
            listener.onADError(new FADError(code, msg));
        }
        ReportHelper.reportCustom(posId, msg);
        Log.e(logTag, msg, new Exception(msg));
    }

    private void reportNoAd() {
        if (listener != null) {
            listener.onADError(new FADError(5004, "no fad"));
        }
        ReportHelper.reportCustom(posId, "no fad");
        Log.e(logTag, "no fad", new Exception("no fad"));
    }

    private void reportLoaded() {
        if (listener != null) {
            listener.onADLoaded();
        }
        FADLog.logDebug(logTag, "load fad splash success");
    }

    /**
     * Inner rather than static, so it reads the proxy's countDownPaused and logTag directly; its
     * own listener field is set through setListener.
     */
    public final class SplashView extends RelativeLayout {
        public View skipView;
        public ImageView imageView;
        FADSplashLisener listener;
        AQuery query;
        String countDownLabel = "";
        public int countDown = 5;
        public Handler handler;
        /**
         * Tick trace from 5: startCountDown shows 5, the ticks show 4, 3, 2 and 1 one second
         * apart, and the fifth tick brings it to 0, calls onAdTimeOver and stops re-posting, about
         * five seconds in all.
         */
        public Runnable countDownTask = new Runnable() {
            @Override
            public void run() {
                if (countDownPaused) {
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                    return;
                }
                countDown--;
                if (countDown <= 0) {
                    FADLog.logDebug(logTag, "splash timeOver");
                    if (listener != null) {
                        listener.onAdTimeOver();
                    }
                } else {
                    FADLog.logDebug(logTag, "splash countDown:" + countDown);
                    setCountDown(countDown);
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        private ImageView logoView;

        /**
         * Each constructor calls initViews inside try/catch, so a failed id lookup leaves a partly
         * built view instead of throwing; this one needs API 21 for the four-argument
         * RelativeLayout constructor.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private SplashView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SplashView(Context context, AttributeSet attrs) {
            super(context, attrs);
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public SplashView(Context context) {
            super(context);
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a full-size image stretched with FIT_XY and a logo pinned to the bottom-right;
         * their ids are looked up by name so AQuery can find each view again by the same id.
         */
        private void initViews() {
            imageView = new ImageView(getContext());
            imageView.setId(resolveId("n1_t2_img"));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(imageView, vlp);

            logoView = new ImageView(getContext());
            logoView.setId(resolveId("n2_t2_img"));
            vlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            vlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(logoView, vlp);
            query = new AQuery(this);
        }

        /**
         * Resolves an id resource by name through ResourceFinder for this view's context.
         */
        final int resolveId(String name) {
            return ResourceFinder.getInstance(getContext()).getResId(ResourceFinder.idClass, name, "id");
        }

        /**
         * Does nothing without a skip view. It resets countDownPaused to false, so a pause set
         * before showing is dropped, and schedules the first tick 1000 ms later.
         */
        private void startCountDown() {
            if (skipView != null) {
                skipView.setVisibility(View.VISIBLE);
                setCountDown(countDown);
                if (handler == null) {
                    handler = new Handler();
                }
                countDownPaused = false;
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the UI thread since the ticks update views.
                new Handler().postDelayed(countDownTask, 1000);
            }
        }

        /**
         * AQuery loads the URL into the main image view with the memory cache off and the file
         * cache on; any exception is logged and dropped.
         */
        public final void setImage(String url) {
            FADLog.logDebug(logTag, "splash image:" + url);
            try {
                AQuery idQuery = query.find(resolveId("n1_t2_img"));
                idQuery.image(url, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setLogoImage(String url) {
            try {
                AQuery idQuery = query.find(resolveId("n2_t2_img"));
                idQuery.image(url, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setLogoImage(Bitmap bitmap) {
            try {
                AQuery idQuery = query.find(resolveId("n2_t2_img"));
                idQuery.image(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * An overload that takes ad data rather than View's own setter; the click is attached to
         * the image view, not to the whole layout.
         */
        public final void setOnClickListener(NativeAdData data) {
            if (imageView != null) {
                imageView.setClickable(true);
                imageView.setOnClickListener(new SplashClickListener(data));
            }
        }

        /**
         * Only a TextView skip view shows the number: label Skip and 3 give Skip 3, and an empty
         * label gives a leading space.
         */
        public final void setCountDown(int countDown) {
            if (skipView != null) {
                if (skipView instanceof TextView) {
                    ((TextView) skipView).setText(countDownLabel + " " + countDown);
                }
            }
        }

        /**
         * A skip click calls onAdSkip on whichever listener is held at click time, so setListener
         * may run before or after this.
         */
        public final void setSkipView(View skipView) {
            this.skipView = skipView;
            if (this.skipView != null) {
                if (this.skipView instanceof TextView) {
                    countDownLabel = ((TextView) this.skipView).getText().toString();
                }
                this.skipView.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (listener != null) {
                            listener.onAdSkip();
                        }
                    }
                });

            }
        }

        public final void setListener(FADSplashLisener listener) {
            this.listener = listener;
        }

        /**
         * Runs the ad's own click action first (opening the URL or starting the download, then
         * reporting event 4), and only then calls onAdClicked.
         */
        final class SplashClickListener implements OnClickListener {
            private NativeAdData ad;

            private SplashClickListener(NativeAdData ad) {
                this.ad = ad;
            }

            @Override
            public final void onClick(View v) {
                FADLog.logDebug(logTag, "splash click");
                if (ad != null) {
                    ad.onClicked(v);
                }
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

        }
    }
}
