/*
 * Loads a rewarded video through TTAdNative and falls back to a full-screen video when the
 * rewarded request keeps failing or has no position id. loadAd resets the counters and starts one
 * of the two requests. Each failure re-posts loadRetryTask on the handler after retryDelay, with
 * usingNative choosing which kind is reloaded, until three attempts have been made. After the
 * third failed rewarded attempt, the class switches to full-screen mode if a full-screen id
 * exists; otherwise it reports the error. On success the ad and loadTime are stored, listeners are
 * attached and onSuccess is called, and showAd later shows whichever ad is held.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ad.AdSlot2;

import java.util.Date;

/**
 * 激励视频广告的封装，激励视频加载失败（重试3次后）改用全屏视频广告
 */
public class TtRewardNativeAd extends ARewardNative {
	private TTAdNative adNative;				//穿山甲视频工厂
	private TTRewardVideoAd rewardVideoAd;		//激励视频
	private TTFullScreenVideoAd fullScreenVideoAd;	//全屏视频，激励视频失败的情况使用
	private int rewardLoadCount = 1;			//激励视频加载次数，默认1
	private int nativeLoadCount = 1;			//全屏广告加载次数，默认1
	private String rewardPosId = "";		// 国内广告
	private String nativePosId = "";		// 国内广告
	private boolean adLoaded;					// 是否加载成功
	private boolean usingNative = false;		// 是否使用原生广告
	/**
	 * Created on the constructing thread and bound to its Looper, so retries run on that thread.
	 */
	private Handler	handler = new Handler();
	/**
	 * Wait of 20,000 ms, that is 20 seconds, between a failed request and its retry.
	 */
	private long retryDelay = 20000;
	private int adCount = 1;
	/**
	 * Wall-clock milliseconds of the last successful load of either kind, read by
	 * getExpireTimestamp.
	 */
	private long loadTime;
	/**
	 * Set from the slot config in getNativePosId; -1 means none was read, so full-screen requests
	 * keep the size taken from the screen.
	 */
	private int orientation = -1;

	/**
	 * True while an ad's app download is active, read by both click handlers.
	 */
	private boolean downloading = false;

	/**
	 * Keeps callers on the public constructor, which sets activity, listener and target.
	 */
	private TtRewardNativeAd() {
	}

	/**
	 * 实例化激励视频广告
	 * @param activity
	 * @param target
	 * @param listener
	 */
	public TtRewardNativeAd(Activity activity, String target, ADRewardListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.target = target;
		// Throws if the activity is invalid, before the factory exists. Unlike the auto-show
		// wrapper, nothing loads until loadAd is called.
		checkActivity();
		isReport = ADShow.isRt( activity);
		// 实例化广告工厂
		adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
	}

    /**
     * 生成穿山甲系统广告对象
     *
     * @return 穿山甲系统广告对象
     */
    private AdSlot buildAdSlot() {
    	int width = 1080;
    	int height = 1920;
    	
    	AdSlot.Builder builder = new AdSlot.Builder()
    			.setSupportDeepLink(true)
				.setAdCount(adCount);
		if (activity != null) {
			//获取屏幕的宽和高
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int ori = activity.getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				width = dm.heightPixels;
				height = dm.widthPixels;
				builder.setOrientation( TTAdConstant.HORIZONTAL);
			} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				width = dm.widthPixels;
				height = dm.heightPixels;
				builder.setOrientation( TTAdConstant.VERTICAL);
			}
			// The rewarded id is fetched even in full-screen mode. The getNativePosId call comes
			// before the orientation check because its first successful lookup is what fills
			// orientation.
			String posid = getRewardPosId( activity); 
			if( usingNative){
				posid = getNativePosId( activity); 
		    	// Orientation 1 forces 1080×1920 portrait and 0 forces 1920×1080 landscape,
		    	// overriding the screen metrics; any other value keeps them.
		    	if( orientation == 1) {
					width = 1080;
					height = 1920;
					builder.setOrientation( TTAdConstant.VERTICAL);
		    	} else if( orientation == 0) {
					width = 1920;
					height = 1080;
					builder.setOrientation( TTAdConstant.HORIZONTAL);
		    	}
			} else {
				// A user id is set only on rewarded requests.
				builder.setUserID("");
			}			
			builder.setCodeId( posid)
				.setImageAcceptedSize( width, height);	//尽可能大
		}
		return builder.build();
    }

	@Override
	public void loadAd() {
	// 由于进入条件最初由外部调用所以检测一次足够了
		if( !TsUtil.isValidActivity(activity)){
			if (listener != null) {
				listener.onError( new ADError(-1, "Activity is not running"));
			}
			return;
		}
		// The counters go back to 1 so the new request gets its own three attempts.
		adLoaded = false;	//重新加载
		rewardLoadCount = 1;
		nativeLoadCount = 1;

		// 删除上一个请求，创建新的请求
		handler.removeCallbacks( loadRetryTask);
		String posid = getRewardPosId( activity);
		// With no rewarded id, full-screen mode is entered directly and no rewarded attempts are
		// made.
		if( TsUtil.isEmpty(posid)){ //激励视频posId为空，直接进行全屏的请求
			rewardVideoAd = null;
			usingNative = true;
			if( isReport){
				ReportUtil.reportRequest( activity, 2, 4, getNativePosId( activity));
			}
			adNative.loadFullScreenVideoAd( buildAdSlot(), new FullScreenLoadListener());
		} else {
			fullScreenVideoAd = null;
			usingNative = false;
			if( isReport){
				ReportUtil.reportRequest( activity, 2, 8, posid);
			}
			//请求广告，调用激励视频广告异步请求接口
			adNative.loadRewardVideoAd( buildAdSlot(), new RewardLoadListener());
		}
	}

	/**
	 * 广告请求失败的重试：激励视频或全屏视频
	 */
	private Runnable loadRetryTask = new Runnable() {
		// If the activity was destroyed during the wait, checkActivity throws and the catch below
		// ends the retry chain without notifying the caller further.
		@Override
		public void run() {
			try {	//可能调用过程中销毁了界面，导致activity的空指针
				checkActivity();
				String posid = getRewardPosId( activity);
				// Checks the id of the current mode only; when it is empty the chain stops
				// silently.
				if( TsUtil.isEmpty( usingNative ? getNativePosId( activity) : posid)){
					NSLog.i("ad", "no invalid posid");
					return;
				} 
				if( usingNative) {
					// The count is raised before the request, so the error handler sees this
					// attempt's number.
					nativeLoadCount++;
					NSLog.i("ad", "nativeLoadCount:" + nativeLoadCount);
					if( isReport){
						ReportUtil.reportRequest( activity, 2, 4, getNativePosId( activity));
					}
					adNative.loadFullScreenVideoAd( buildAdSlot(), new FullScreenLoadListener());
				} else {
					rewardLoadCount++;
					NSLog.i("ad", "rewardLoadCount:" + rewardLoadCount);
					if( isReport){
						ReportUtil.reportRequest( activity, 2, 8, getRewardPosId( activity));
					}
					adNative.loadRewardVideoAd( buildAdSlot(), new RewardLoadListener());
				}
			} catch( Exception e){
				e.printStackTrace();
				NSLog.i("ad", "no invalid activiy");
			}
		}
	};

	/**
	 * 全屏请求回调
	 */
	class FullScreenLoadListener implements TTAdNative.FullScreenVideoAdListener {
		/**
		 * 请求失败，未满3次时延迟重试
		 */
		@Override
		public void onError(int code, String msg) {
			// Removes any queued retry first, so at most one retry is pending.
			handler.removeCallbacks( loadRetryTask);

			if( isReport){
				ReportUtil.reportRequestError(activity, 2, 4, getNativePosId(activity), msg);
			}
			// Traced: attempts 1 and 2 post a retry, and the third failure (count 3) goes to the
			// listener.
			if( nativeLoadCount >= 3) {
				// Code 20001 only changes the log tag; both branches notify the listener the same
				// way.
				if (code == 20001) {
					NSLog.e("ad", "adrewardnativeTT.onNoAD", new Exception(code + "," + msg));
				} else {
					NSLog.e("ad", "adrewardnativeTT.onADError", new Exception(code + "," + msg));
				}
				if (listener != null) {
					listener.onError(new ADError(code, msg));
				}
				return;
			}
			handler.postDelayed( loadRetryTask, retryDelay);
		}

		/**
		 * 全屏广告加载成功
		 * 
		 * @param ad
		 */
		@Override
		public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
			// Setting adLoaded and cancelling any retry here means showAd can pick up this ad.
			fullScreenVideoAd = ad;
			adLoaded = true;
			handler.removeCallbacks( loadRetryTask);
			loadTime = System.currentTimeMillis();

			if( isReport){
				ReportUtil.reportRequestSucc(activity, 2, 4, getNativePosId(activity));
			}
			if (listener != null && activity != null) {
				listener.onSuccess();
			}
			fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
				@Override
				public void onAdShow() {
					//展示广告的回调
				}

				@Override
				public void onAdVideoBarClick() {
					//广告的下载或者拨打电话等动作时候回调
					NSLog.i("ad", "广告点击");
					if( fullScreenVideoAd != null) {
						if ( fullScreenVideoAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
							TsUtil.showToast( activity, "正在努力下载，请稍候");
						}
					}
					if( isReport){
						ReportUtil.reportClick( activity, 2, 4, getNativePosId( activity));
					}
				}

				@Override
				public void onAdClose() {
					if ( activity != null && listener != null) {
						listener.onClose();
					}
				}

				// The reward is granted when the video completes.
				@Override
				public void onVideoComplete() {
					NSLog.i("ad", "视频广告激励发放");
					if ( activity != null && listener != null) {
						listener.onReward();
					}
				}

				// Skipping grants the reward in the same way as completion.
				@Override
				public void onSkippedVideo() {
					NSLog.i("ad", "视频广告激励发放");
					if ( activity != null && listener != null) {
						listener.onReward();
					}
				}
			});
		}

		/**
		 * 全屏视频加载完成的回调
		 */
		@Override
		public void onFullScreenVideoCached() {
		}
	}

	/**
	 * 激励视频广告加载监听器
	 */
	class RewardLoadListener implements TTAdNative.RewardVideoAdListener {

		@Override
		public void onError(int code, String msg) {
			if( isReport){
				ReportUtil.reportRequestError(activity, 2, 8, getRewardPosId(activity), msg);
			}
			// Once an ad is loaded, the error goes straight to the listener with no retry or
			// fallback.
			if( adLoaded){
				NSLog.e("ad", "adrewardnativeTT.onADError", new Exception(code + "," + msg));
				if( listener != null) {
					listener.onError(new ADError(code, msg));
				}
				return;
			}

			// Traced: counts 1 and 2 schedule a retry, and at count 3 the code falls through to
			// the fallback.
			if( rewardLoadCount < 3){ //没到3次继续请求
				NSLog.d("ad", "adrewardnativeTT.onADError:" + code+","+ msg);
				handler.removeCallbacks( loadRetryTask);
	    		handler.postDelayed( loadRetryTask, retryDelay);
	    		return;
	    	}

			NSLog.e("ad", "adrewardnativeTT.onADError", new Exception(code + "," + msg +" ->"));
			handler.removeCallbacks( loadRetryTask);
			String nposid = getNativePosId( activity);
	    	// With no full-screen id, the last rewarded error is handed to the listener and
	    	// loading stops.
	    	if( TextUtils.isEmpty( nposid)) {
				if( listener != null) {
					listener.onError( new ADError( code, msg));
				}
				return;
	    	}

	    	// 激励视频多次失败，改用全屏视频广告
        	rewardVideoAd = null;
			usingNative = true;
			// Reset so the full-screen fallback gets its own three attempts.
			nativeLoadCount = 1;	//剛進入
			if( isReport){
				ReportUtil.reportRequest( activity, 2, 4, nposid);
			}
			adNative.loadFullScreenVideoAd( buildAdSlot(), new FullScreenLoadListener());
		}

		/**
		 * 激励视频广告加载成功回调
		 * 注：即使这里加载成功了，但是激励视频回调错误也是可以的，所以还是需要进行错误处理
		 */
		@Override
		public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
			// Cleared so showAd prefers this rewarded ad.
			fullScreenVideoAd = null;
			rewardVideoAd = ad;
			handler.removeCallbacks( loadRetryTask);
			loadTime = System.currentTimeMillis();
			
			if( isReport){
				ReportUtil.reportRequestSucc( activity, 2, 8, getRewardPosId( activity));
			}
			rewardVideoAd.setRewardAdInteractionListener( new TTRewardVideoAd.RewardAdInteractionListener() {
			    @Override
			    public void onAdShow() {
					NSLog.d("ad", "激励广告显示");
			    	//通知广告展示
			    }

			    @Override
			    public void onAdVideoBarClick() {
					if ( rewardVideoAd != null) {
						if ( rewardVideoAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
							TsUtil.showToast( activity, "正在努力下载，请稍候");
						}
					}
					if( isReport){
						ReportUtil.reportClick( activity, 2, 8, getRewardPosId( activity));
					}
			    }

			    @Override
			    public void onAdClose() {
					if ( activity != null && listener != null) {
						listener.onClose();
					}
			    }

			    @Override
			    public void onVideoComplete() {
			    	//视频播发完成回调
					NSLog.d("ad", "激励广告播放完成");
			    }

			    @Override
			    public void onVideoError() {
					NSLog.e("ad", "adrewardTT.onADError", new Exception("播放失败"));
					if ( activity != null && listener != null) {
						listener.onError( new ADError( -1, "播放失败"));
					}
			    }

			    @Override
			    public void onRewardVerify( boolean rewardVerify, int amount, String rewardName) {
			    	NSLog.i("ad", "激励广告激励发放");
					if ( rewardVerify && activity != null && listener != null) {
						listener.onReward();
					}
			    }
			});
			// A new ad starts with no download in progress.
			downloading = false;
			rewardVideoAd.setDownloadListener( new DownloadListener());
			// Set only after the listeners are attached, just before onSuccess.
			adLoaded = true;
			if( listener != null) {
				listener.onSuccess();
			}
		}

		@Override
		public void onRewardVideoCached() {
		}
	}

	class DownloadListener implements TTAppDownloadListener {
	    @Override
	    public void onIdle() {
	    	downloading = false;
	    }

	    @Override
	    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
	        if( !downloading){
	        	downloading = true;
		        TsUtil.showToast( activity, "下载中...");
	        }
	    }

	    @Override
	    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
	        TsUtil.showToast( activity, "下载暂停");
	        downloading = false;
	    }

	    @Override
	    public void onDownloadFailed( long totalBytes, long currBytes, String fileName, String appName) {
	        TsUtil.showToast( activity, "下载失败");
	        downloading = false;
	    }

	    @Override
	    public void onDownloadFinished( long totalBytes, String fileName, String appName) {
	        TsUtil.showToast( activity, "下载完成");
	        downloading = false;
	    }

	    @Override
	    public void onInstalled(String fileName, String appName) {
	    }
	}	

	/**
	 * 显示激励视频广告
	 * 注： 1.广告缓存有时效
	 */
	@Override
	public boolean showAd() {
		if( !TsUtil.isValidActivity(activity)){
			NSLog.e("ad", "adrewardnativeTT.show", new Exception("Activity is not running"));
			return false;
		}
		
		// A held rewarded ad is checked first. adLoaded stays true after showing, so later calls
		// can show the same ad again until loadAd resets it.
		if( adLoaded){
			if( rewardVideoAd != null){
				//广告有效期检测 
				if( System.currentTimeMillis() < getExpireTimestamp().getTime() - 1000) {
					rewardVideoAd.showRewardVideoAd( activity);
					if( isReport){
						ReportUtil.reportExposured( activity, 2, 8, getRewardPosId( activity));
					}
					return true;
				}
			} else if( fullScreenVideoAd != null){
				// The full-screen ad is shown without an expiry check.
				fullScreenVideoAd.showFullScreenVideoAd( activity);
				if( isReport){
					ReportUtil.reportExposured( activity, 2, 4, getNativePosId( activity));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 广告过期时间
	 */
	@Override
	public Date getExpireTimestamp() {
		// 实际为30分钟
		if( adLoaded){
			// Applies to either kind of ad: 1,800,000 ms is 30 minutes after loadTime.
			return new Date( loadTime + 1800000);
		}
		return null;
	}	

	/**
	 * 前提条件
	 */
	private void checkActivity() {
		// Rethrows unchecked, so it can abort both the constructor and loadRetryTask, where the
		// exception is caught.
		try {
			if( !TsUtil.isValidActivity(activity)){
				if (listener != null) {
					listener.onError( new ADError(-1, "Activity is not running"));
				}
				Exception e = new Exception("Activity is not running");
				NSLog.e("ad", "adrewardnativeTT.precondition", e);
				throw e;
			}
		} catch( Throwable thrown) {
			throw sneakyThrow( thrown);
		}
	}

	/**
	 * 广告id
	 *
	 * @param context
	 * @return
	 */
	private String getRewardPosId(Context context) {
		// Lazily resolved and cached. An empty result is not cached, so each later call repeats
		// the lookup.
		if (TextUtils.isEmpty(rewardPosId)) {
			// 国内广告
			rewardPosId = ADShow.getInstance().getPOSID( context, 8, target, 2);
			if (TextUtils.isEmpty(rewardPosId)) {
				NSLog.e("ad", "激励视频广告ID空", new Exception("2->8-> null"));
			}
		}
		return rewardPosId;
	}

	/**
	 * 原生视频广告id
	 * @param context
	 * @return
	 */
	private String getNativePosId( Context context) {
		// The slot is looked up only when a non-empty id is first found, so orientation is read at
		// most once per successful resolution.
		if( TextUtils.isEmpty( nativePosId)) {
			// 国内广告
			nativePosId = ADShow.getInstance().getPOSID( context, 4, target, 2);
			if( TextUtils.isEmpty( nativePosId)){
				NSLog.i("ad", "原生视频广告（自渲染）ID空 2->4-> null");
			} else { 
				// 获取横竖屏模式
				AdSlot2 slot = ADShow.getInstance().getSlot( context, 10, target, 2);
				if( slot != null){
					orientation = slot.getOrientation();
				}
			}
		}
		return nativePosId;
	}

	/**
	 * 不声明受检异常而抛出
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T {
		// The erased, unchecked cast to T lets a checked exception leave methods that declare
		// none.
		throw (T) thrown;
	}
}
