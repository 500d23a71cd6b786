/*
 * Wraps one rewarded-video ad from the TTAdNative SDK behind the AReward interface. The
 * constructor checks the activity and settings, creates the ad factory and, when autoShow is set,
 * starts a request at once. Later loadAd or showAd calls reuse a loaded ad while it is less than
 * 30 minutes old, and loadAd requests a new one otherwise. RewardLoadListener stores the returned
 * ad, attaches its interaction and download listeners, and either shows it at once (autoShow) or
 * leaves it for showAd. Each show through this class clears adLoaded, so the same ad is not
 * offered twice.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;

import java.util.Date;

/**
 * 穿山甲激励视频广告对象
 */
public class TTRewardAd extends AReward {
	private TTAdNative		adNative;				// 穿山甲广告工厂生成的广告对象
	private String			posId = "";				// 广告id
	private TTRewardVideoAd rewardVideoAd;			// 激励视频广告对象
	private boolean			cached;					// 是否已缓存
	private boolean			adLoaded;				// 是否加载成功
	/**
	 * Number of ads asked for in each request, passed to AdSlot.setAdCount.
	 */
	private int				adCount = 1;
	/**
	 * Wall-clock milliseconds at which the last ad arrived; getExpireTimestamp adds 30 minutes to
	 * it.
	 */
	private long 			loadTime;
	/**
	 * True while the ad's app download is active, so a repeat click on the download bar can show a
	 * wait toast.
	 */
	private boolean			downloading = false;

	/**
	 * Keeps callers on the public constructor, which sets activity and listener before anything
	 * reads them.
	 */
	private TTRewardAd() {
	}

	/**
	 * 具体广告对象
	 * @param activity 所在界面
	 * @param autoShow 加载成功后是否自动显示
	 * @param target 请求的目标
	 * @param listener 回调对象
	 */
	public TTRewardAd(Activity activity, boolean autoShow, String target,
			ADRewardListener listener) {
		this.activity = activity;
		this.listener = listener;	// 回调类
		this.autoShow = autoShow;	// 自动显示
		this.target = target;		// 请求的目标
		// Runs before the factory is created: if the activity is invalid it throws, so no factory
		// is made and no request is sent.
		checkPrecondition();
		// 实例化广告工厂
		adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
		// Fixed at construction; every ReportUtil call in this class is skipped when it is false.
		isReport = ADShow.isRt( activity);
		
		// 自动请求广告的情况
		if( this.autoShow) {
			// 请求广告，调用激励视频广告异步请求接口
			requestAd();
		}
	}
	
	/**
	 * 请求广告
	 */
	private void requestAd() {
		// Both flags are cleared before the asynchronous request, so the previous ad is not
		// treated as ready while the new one loads.
		adLoaded = false;	//重新加载
		cached = false;
		reportRequest();
		// Returns at once; the outcome arrives later on RewardLoadListener.
		adNative.loadRewardVideoAd( buildAdSlot(), new RewardLoadListener());
	}

	/**
	 * 请求报告
	 */
	private void reportRequest() {
		if( isReport){
			// All reports use the same 2 and 8 arguments plus the lazily resolved position id.
			ReportUtil.reportRequest( activity, 2, 8, getRewardPosId( activity));
		}
	}

	/**
	 * 错误报告
	 * @param msg
	 */
	private void reportError( String msg) {
		if( isReport){
			ReportUtil.reportRequestError(activity, 2, 8, getRewardPosId(activity), msg);
		}
	}

	/**
	 * 广告曝光报告
	 */
	private void reportExposure() {
		if( isReport){
			if( isReport)
				ReportUtil.reportExposured( activity, 2, 8, getRewardPosId( activity));
		}
	}

    /**
     * 生成穿山甲系统广告对象
     *
     * @return 穿山甲系统广告对象
     */
    private AdSlot buildAdSlot() {
    	// These defaults remain only when the orientation is neither landscape nor portrait, or
    	// when activity is null.
    	int width = 1080;
    	int height = 1920;
    	
    	AdSlot.Builder builder = new AdSlot.Builder()
    			.setSupportDeepLink( true)
				.setAdCount( adCount)								/* 请求广告数量 */
				.setRewardName("金币")								/* 奖励的名称*/
				.setRewardAmount( 3) 								/* 奖励的数量*/
				.setUserID("");										/* 用户id */
		if (activity != null) {
			//获取屏幕的宽和高
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int ori = activity.getResources().getConfiguration().orientation;
			// Traced: a landscape display whose metrics report 2340×1080 gives width 1080 and
			// height 2340, with HORIZONTAL orientation.
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				width = dm.heightPixels;
				height = dm.widthPixels;
				builder.setOrientation( TTAdConstant.HORIZONTAL);
			} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				width = dm.widthPixels;
				height = dm.heightPixels;
				builder.setOrientation( TTAdConstant.VERTICAL);
			}
			// With a null activity, no code id or image size is set at all.
			builder.setCodeId( getRewardPosId( activity))
					.setImageAcceptedSize( width, height);	//尽可能大
		}
		return builder.build();
    }
	
	@Override
	public void loadAd() {
		// Fails fast through the listener and an error report when the factory is missing or the
		// activity is no longer valid.
		if( adNative == null || !TsUtil.isValidActivity( activity)) {
			if (listener != null) {
				listener.onError( new ADError(-1, "Activity is not running"));
			}
			reportError( "Activity is not running");
			return;
		}
		
		// Reuse path: a loaded ad that has not expired is shown only when autoShow is set;
		// otherwise the call returns and the ad stays ready for showAd.
		if( adLoaded && rewardVideoAd != null){
			// 广告有效期检测 
			if( System.currentTimeMillis() < getExpireTimestamp().getTime() - 1000){
				if( autoShow){
					rewardVideoAd.showRewardVideoAd( activity);
					adLoaded = false;
					reportExposure();
				}
				return;
			}
			
			// An expired ad is replaced by a new request rather than shown.
			requestAd();
		} else {
			requestAd();
		}
	}

	/**
	 * 手动加载
	 */
	@Override
	public void loadAd( boolean autoShow) {
		// Stored in the field, so it also decides whether the load callback shows the ad and how
		// later loadAd() calls behave.
		this.autoShow = autoShow;
		loadAd();
	}

	@Override
	public boolean showAd() {
		// Never starts a load; when this returns false the caller has to call loadAd.
		if( !TsUtil.isValidActivity( activity)){
			NSLog.e("ad", "adrewardTT.show", new Exception("Activity is not running"));
			return false;
		}

		if( rewardVideoAd != null && adLoaded) {
			//广告有效期检测
			if( System.currentTimeMillis() < getExpireTimestamp().getTime() - 1000) {
				rewardVideoAd.showRewardVideoAd(activity);
				// Cleared so that neither showAd nor loadAd shows this ad again.
				adLoaded = false;
				reportExposure();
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
		if( rewardVideoAd != null && adLoaded)
			return new Date( loadTime + 1800000);
		// Null before any load and after a show, so callers must check adLoaded first, as loadAd
		// and showAd do.
		return null;
	}

	/**
	 * 广告请求前条件检查
	 */
	private void checkPrecondition() {
		// Any throw in here is rethrown unchecked and aborts the constructor. The APPID2 check
		// throws only when a listener exists. An empty position id is reported to the listener
		// without throwing.
		try {
			if( !TsUtil.isValidActivity( activity)){
				if (listener != null) {
					listener.onError( new ADError(-1, "Activity is not running"));
				}
				Exception e = new Exception("Activity is not running");
				NSLog.e("ad", "adrewardTT.precondition", e);
				throw e;
			}

	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity);
	        // A missing key yields the empty default, which the next check treats as empty.
	        String appId = pref.getString("APPID2", "");
	        if( TsUtil.isEmpty( appId)){
				if (listener != null) {
					listener.onError( new ADError(-1, "网盟AppId空"));
					throw new Exception("网盟AppId空");
				}
			}

			String posId = getRewardPosId( activity);
			if( posId == null || posId.length() == 0){
				NSLog.i("ad", "激励广告ID空");
				if (listener != null) {
					listener.onError( new ADError(-1, "激励广告ID空"));
				}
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
		// Resolves the id lazily and caches it. An empty result is not cached, so each call
		// repeats the lookup until a non-empty id is returned.
		if (TextUtils.isEmpty(posId)) {
			// 国内广告
			posId = ADShow.getInstance().getPOSID( context, 8, target, 2);
			if (TextUtils.isEmpty(posId)) {
				NSLog.e("ad", "激励视频广告ID空", new Exception("2->8-> null"));
			}
		}
		return posId;
	}

	/**
	 * 不声明受检异常而抛出
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T {
		// The cast to the erased type variable T is unchecked, so a checked exception passes
		// through callers that declare none. The RuntimeException return type lets callers write
		// throw sneakyThrow(...).
		throw (T) thrown;
	}

	/**
	 * 广告回调
	 */
	class RewardLoadListener implements TTAdNative.RewardVideoAdListener {
		/**
		 * 加载广告失败
		 */
		@Override
		public void onError(int code, String msg) {
			// The listener is told only while activity is non-null; the error report is sent
			// regardless.
			NSLog.e("ad", "adrewardTT.onADError", new Exception(code + "," + msg));
			if ( activity != null && listener != null) {
				listener.onError( new ADError( code, msg));
			}
			reportError( msg);
		}

		/**
		 * 视频广告加载后，视频资源缓存到本地的回调
		 */
		@Override
		public void onRewardVideoCached() {
			cached = true;
		}

		/**
		 * 视频广告加载成功
		 */
		@Override
		public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
			// Recorded before anything else, so the 30-minute expiry counts from the moment the ad
			// arrives.
			loadTime = System.currentTimeMillis();
			
			rewardVideoAd = ad;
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
						// The toast appears only for download-type ads whose download is already
						// active.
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
					reportError( "播放失败");
			    }

			    @Override
			    public void onRewardVerify( boolean rewardVerify, int amount, String rewardName) {
			    	NSLog.i("ad", "激励广告激励发放");
					// The reward reaches the listener only when the SDK reports the reward as
					// verified.
					if ( rewardVerify && activity != null && listener != null) {
						listener.onReward();
					}
			    }
			});
			rewardVideoAd.setDownloadListener( new DownloadListener());
			// When autoShow is set, the flag is set and then cleared straight after showing, so
			// showAd will not show the same ad again.
			adLoaded = true;
			if( autoShow && rewardVideoAd != null && activity != null){
				rewardVideoAd.showRewardVideoAd( activity);
				adLoaded = false;
			}
			// Called after any automatic show, and whether or not a show happened.
			if( listener != null) {
				listener.onSuccess();
			}
		}
	}

	/**
	 * The first active callback sets the flag and toasts once. Pause, failure, finish and idle
	 * clear it, so a later active callback toasts again.
	 */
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
}
