/*
 * Loads self-rendered native ads through the SDK's NativeAD and draws each returned ad into a
 * container as a template view chosen by the ad's pattern type. Each constructor copies its
 * settings into the inherited fields, then startLoad checks preconditions, builds NativeAD with
 * the app and position IDs from ADShow, and posts loadAd 100 ms later. The SDK answers through
 * NativeAdLoadListener, whose onADLoaded hands the list to renderAds; renderAds refills adRefs,
 * builds the views and wires click and close listeners. adRefs, the cached posId and the isReport
 * flag are shared by the rendering code, the listeners and every ReportUtil call.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeCustomAd2 extends ANativeCustom
{
	/**
	 * Built in startLoad; the success and error callbacks to the listener check it is non-null
	 * first.
	 */
	private NativeAD nativeAd; //原生广告对象
	/**
	 * An empty value means not fetched yet, so getPosId asks ADShow again on every call until it
	 * gets a non-empty ID.
	 */
	private String posId = "";
	/**
	 * Holds the ads currently shown, in view order; CloseClickListener uses an ad's index here as
	 * its position and removes it on close.
	 */
	private List<NativeADDataRef> adRefs = new ArrayList<>();

	/**
	 * Kept private so an instance cannot be built without the settings that startLoad needs.
	 */
	private NativeCustomAd2() {}

	/*
	   * 构建原生广告对象（展示在一个布局容器中，按上下顺序展示）
	   */
	  public NativeCustomAd2(Activity context, int adWidth, int adHeight, ViewGroup showContainer,
												 boolean showOnLoad, boolean enableClose, int loadCount,
												 String target, ADNativeCustomListener adnativeCustomListener) {
			  // Runs before any field below is assigned; an exception from it is only printed and
			  // construction goes on.
			  try {
					  destroy();
				  } catch (Exception e) {
					  e.printStackTrace();
				  }
			  width = adWidth;
			  height = adHeight;
			  activity = context;
			  autoShow = showOnLoad;
			  container = showContainer;
			  // A count of zero or less becomes 1, so -3 requests one ad.
			  this.loadCount = loadCount <= 0 ? 1 : loadCount;
			  canClosed = enableClose;
			  listener = adnativeCustomListener;
			  this.target = target;
			  // Decides whether every ReportUtil call in this class runs.
			  isReport = ADShow.isRt(context);

			  // A null showContainer makes checkPrecondition notify the listener and throw from
			  // here.
			  startLoad(showContainer);
		  }

	/*
	   * 构建原生广告对象
	   */
	@Deprecated
	  public NativeCustomAd2(Activity context, int adWidth, int adHeight,
					 int marginLeft, int marginTop,
					 boolean showOnLoad, boolean enableClose, int loadCount,
					 String target, ADNativeCustomListener adnativeCustomListener) {
			  try {
					  destroy();
				  } catch (Exception e) {
					  e.printStackTrace();
				  }
			  width = adWidth;
			  height = adHeight;
			  leftMargin = marginLeft;
			  topMargin = marginTop;
			  activity = context;
			  autoShow = showOnLoad;
			  this.loadCount = loadCount <= 0 ? 1 : loadCount;
			  canClosed = enableClose;
			  listener = adnativeCustomListener;
			  this.target = target;
			  isReport = ADShow.isRt(context);
			  // With a null activity no container is created, so startLoad's precondition check
			  // reports the error and throws.
			  if (activity != null) {
					  FrameLayout.LayoutParams containerParam =
						  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

					  // Margins are taken in dp and converted to pixels before being applied to
					  // the new container.
					  containerParam.topMargin = DeUtil.dip2px(context, topMargin); // 垂直偏移
					  containerParam.leftMargin = DeUtil.dip2px(context, leftMargin); // 水平偏移
					  containerParam.gravity = Gravity.CENTER; // 设置广告位置居中
					  // isWindow marks this container as created here, so destroy also detaches it
					  // from its parent.
					  container = new FrameLayout(context);
					  container.setBackgroundColor(Color.parseColor("#ffffff"));
					  activity.addContentView(container, containerParam); // 在布局中添加广告显示的容器
					  isWindow = true;
					}
			  startLoad(container);
		  }

	/**
	 * The parameter is used only to post the delayed load; the precondition check reads the
	 * container field.
	 */
	private void startLoad(ViewGroup container) {
			  // A null activity or container throws here, so NativeAD is never built; a missing
			  // position ID is reported but loading continues.
			  checkPrecondition();
			  String id = getPosId(activity);

			  nativeAd = new NativeAD(activity,
				  ADShow
					  .getInstance().getAppId(activity, 5, target, 1),
				  id, new NativeAdLoadListener());
			  // The request is posted 100 ms later on the container's message queue, so the
			  // constructor returns first; loadCount is read when the runnable runs.
			  container.postDelayed(new Runnable() {
					  @Override
					  public void run() {
							  loadAd(loadCount);
						  }
				  }, 100);

		  }

	@Override
	public void loadAd(int loadCount) {
			  // Without autoShow the container stays hidden until the caller makes it visible.
			  if (!autoShow) {
					  setVisible(false);
				  }
			  if (nativeAd != null) {
					  if (isReport) {
							  // The request is reported before the SDK call, whatever its outcome.
							  ReportUtil.reportRequest(activity, 1, 5, getPosId(activity));
						  }
					  // The public method clamps again, since callers may pass zero or negative
					  // counts directly.
					  nativeAd.loadAD(loadCount <= 0 ? 1 : loadCount);
				  }
		  }

	@Override
	public void setVisible(boolean visible) {
			  // Each call with true reports an exposure; renderAds calls it once per rendered ad
			  // when autoShow is on, so three ads give three reports.
			  if (container != null) {
					  container.setVisibility(visible ? View.VISIBLE : View.GONE);
					  if (visible) {
							  if (isReport) {
									  ReportUtil.reportExposured(activity, 1, 5, getPosId(activity));
								  }
						  }
				  }
		  }

	@Override
	public void destroy() {
			  // Removes all ad views; only a container created by this class is taken out of its
			  // parent, while a caller's container stays attached.
			  try {
					  if (container != null) {
							  container.removeAllViews();
							  if (isWindow) {
									  ViewGroup parent = (ViewGroup) container.getParent();
									  if (parent != null) {
											  parent.removeView(container);
										  }
								  }
						  }
				  } catch(Exception e) {
					  NSLog.e("ad", "destory", e);
				  } finally {
					  // Runs in finally so the ad list is emptied even when view removal fails.
					  clearRefs();
				  }
		  }

	/*
	  * 清除广告引用，让系统自己回收
	  */
	private synchronized void clearRefs() {
			  // Synchronized with renderAds on this instance, so a close or destroy cannot clear
			  // the list while it is being refilled.
			  if (adRefs != null) {
					  try {
							  for (NativeADDataRef item : adRefs) {
									  item = null;
								  }
							  adRefs.clear();
						  } catch (Exception e) {
							  NSLog.e("ad", "destroy", e);
						  }
				  }
		  }

	/**
	 * Checks run in order: activity, container, then position ID. The first two notify the
	 * listener and throw; a missing ID only notifies.
	 */
	private void checkPrecondition() {
			  if (activity == null) {
					  if (listener != null) {
							  listener.onError(new ADError(-1, "Activity不能为null"));
						  }
					  Exception e = new Exception("Activity不能为null");
					  NSLog.e("ad", "adnativecustom.precondition", e);
					  // sneakyThrow lets the checked Exception leave a method that declares none.
					  throw sneakyThrow(e);
				  }

			  if (container == null) {
					  if (listener != null) {
							  listener.onError(new ADError(-1, "广告位置容器不能为null"));
						  }
					  Exception e = new Exception("广告容器不能为null");
					  NSLog.e("ad", "adnativecustom.precondition", e);
					  throw sneakyThrow(e);
				  }

			  String id = getPosId(activity);
			  if (id == null || id.length() == 0) {
					  NSLog.d("ad", "无原生自渲染广告ID");
					  if (listener != null) {
							  listener.onError(new ADError(-1, "无原生自渲染广告ID"));
						  }
				  }
		  }

	/**
	 * Replaces whatever is shown with the newly loaded list; any exception, including a failed
	 * precondition, is caught at the end and only logged.
	 */
	private synchronized void renderAds(List<NativeADDataRef> ads) {
			  clearRefs();
			  try {
					  checkPrecondition();
					  if (container != null && autoShow) {
							  container.setVisibility(View.VISIBLE);
						  }
					  // Old views are cleared so a repeated load does not stack ads under earlier
					  // ones.
					  if (container != null && container.getChildCount() > 0) {
							  container.removeAllViews();
						  }
					  // adRefs is cleared first and then refilled, so the new list replaces the
					  // old one rather than adding to it.
					  if (adRefs == null) {
							  adRefs = ads;
						  }
					  else {
							  adRefs.clear();
							  adRefs.addAll(ads);
						  }

					  if (isReport) {
							  ReportUtil.reportRequestSucc(activity, 1, 5, getPosId(activity));
						  }
					  if (container != null) {
							  LinearLayout group = null;
							  // 保证多个广告也按自定义顺序显示，而不是拥挤着顶在上面
							  if (adRefs.size() > 1) {
									  group = new LinearLayout(activity);
									  group.setOrientation(LinearLayout.VERTICAL);
									  group.setGravity(Gravity.CENTER_HORIZONTAL);
									  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										  ViewGroup.LayoutParams.WRAP_CONTENT);
									  if (isWindow) {
											  ScrollView scroll = new ScrollView(activity);
											  container.addView(scroll);
											  scroll.addView(group, params);
										  }
									  else {
											  container.addView(group, params);
										  }
								  }
							  for (final NativeADDataRef data : adRefs) {
									  ViewGroup adView = null;
									  // 模板类型：1 双图双文，2 视频，3 三小图，4 单图双文
									  if (data.getAdPatternType() == 3) {
											  AdNative3Image adView3Image = new AdNative3Image(activity);
											  adView3Image.setText(data.getDesc());
											  adView3Image.setTitle(data.getTitle());
											  adView3Image.setImages(data.getImgList());
											  adView3Image.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
											  adView3Image.buttonView.setVisibility(View.GONE);
											  adView = adView3Image;
										  }
									  else if (data.getAdPatternType() == 1 ||
										  data.getAdPatternType() == 2) {
											  AdNative2Image2Text adView2Text = new AdNative2Image2Text(activity);
											  adView2Text.setTitle(data.getTitle());
											  adView2Text.setText(data.getDesc());
											  adView2Text.setBigImage(data.getImgUrl());
											  adView2Text.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
											  adView2Text.mediaView.setVisibility(View.GONE);
											  adView2Text.imageView.setVisibility(View.VISIBLE);
											  adView2Text.buttonView.setVisibility(View.GONE);
											  adView = adView2Text;
										  }
									  else if (data.getAdPatternType() == 4) {
											  AdNative1Image2Text adView1Image2Text = new AdNative1Image2Text(activity);
											  adView1Image2Text.setBigImage(data.getIconUrl());
											  adView1Image2Text.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
											  adView1Image2Text.setTitle(data.getTitle());
											  adView1Image2Text.setText(data.getDesc());
											  adView1Image2Text.buttonView.setVisibility(View.GONE);
											  adView = adView1Image2Text;
										  }
									  if (adView != null) {
											  if (canClosed) {
													  // The close button is added inside the ad view
													  // before that view joins the layout, and it closes
													  // just that ad.
													  createCloseButton(adView).setOnClickListener(new CloseClickListener(adView, data));
												  }
											  ViewGroup.LayoutParams params = createItemParams();
											  // 小于2的也都用这个容器，这样能保证按自定义宽高显示
											  if (group == null) { // 按自定义宽高来显示
													  container.addView(adView, params);
												  }
											  else {
													  group.addView(adView, params);
												  }
											  adView.setBackgroundResource(android.R.color.white);
											  // Hands the view to the SDK so it can detect when
											  // the view is on screen.
											  data.onExposured(adView); // 对adView区域做曝光检测，并在曝光时通知SDK
											  adView.setOnClickListener(new AdClickListener(data));
											  if (autoShow) {
													  setVisible(true);
												  }
										  }
									  else {
											  NSLog.i("ad", "不支持的原生广告模板类型：" + data.getAdPatternType());
										  }
								  }
							  // onSuccess fires once after the loop, whatever number of views was
							  // added.
							  if (listener != null && nativeAd != null) {
									  listener.onSuccess();
								  }
						  }
					  else {
							  if (listener != null && nativeAd != null) {
									  listener.onError(new ADError(-1, "广告容器为null"));
								  }
							  try {
									  destroy();
								  } catch (Exception e) {
									  e.printStackTrace();
								  }
						  }
				  } catch (Exception e) {
					  NSLog.e("ad", "addAd", e);
				  }
		  }

	/**
	 * Builds a 30 dp circular, half-transparent black button with a white cross, placed top-right
	 * with 2 dp margins, and adds it to the given view.
	 */
	private TextView createCloseButton(ViewGroup container) {
			  TextView v = new TextView(activity);
			  v.setTextColor(Color.WHITE);
			  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
			  v.setText("╳");
			  v.setGravity(Gravity.CENTER);
			  GradientDrawable shape = new GradientDrawable();
			  shape.setShape(GradientDrawable.OVAL);
			  shape.setColor(Color.parseColor("#4D000000"));
			  shape.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
			  // setBackground needs API 16; older devices use setBackgroundDrawable instead.
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					  v.setBackground(shape);
				  }
			  else {
					  v.setBackgroundDrawable(shape);
				  }
			  int closeSize = DeUtil.dip2px(activity, 30.0F);
			  FrameLayout.LayoutParams params =
				  new FrameLayout.LayoutParams(closeSize, closeSize);
			  params.gravity = Gravity.RIGHT | Gravity.TOP;
			  params.topMargin = DeUtil.dip2px(activity, 2.0F);
			  params.rightMargin = DeUtil.dip2px(activity, 2.0F);
			  container.addView(v, params);
			  return v;
		  }

	/**
	 * Width and height are in dp, with -1 and -2 mapped to MATCH_PARENT and WRAP_CONTENT; zero or
	 * any other negative keeps the defaults, so width 0 and height 0 give MATCH_PARENT by
	 * WRAP_CONTENT.
	 */
	private ViewGroup.LayoutParams createItemParams() {
			  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			  // 宽高为dp值，-1/-2 对应 MATCH_PARENT/WRAP_CONTENT
			  if (width == -1) {
					  params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				  }
			  else if (width == -2) {
					  params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				  }
			  else if (width > 0) {
					  params.width = DeUtil.dip2px(activity, width);
				  }
			  if (height == -1) {
					  params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				  }
			  else if (height == -2) {
					  params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				  }
			  else if (height > 0) {
					  params.height = DeUtil.dip2px(activity, height);
				  }
			  return params;
		  }

	/*
	  * 获取原生视频自渲染广告ID
	  */
	private String getPosId(Context context) {
			  // Fetched lazily and cached; while ADShow returns an empty ID, each call logs an
			  // error and asks again.
			  if (TextUtils.isEmpty(posId)) {
					  posId =
						  ADShow
							  .getInstance().getPOSID(context, 5, target, 1);

					  if (TextUtils.isEmpty(posId)) {
							  NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
						  }
				  }

			  return posId;
		  }

	// 不声明受检异常地抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			  throw (T) thrown;
		  }

	/**
	 * Receives the SDK's load, error and status callbacks for this ad object.
	 */
	class NativeAdLoadListener implements NativeAD.NativeAdListener
	{ // 加载广告

		@Override
		public void onNoAD(AdError adError) {
				// Reports the failure when reporting is on, then passes the SDK's own code and
				// message to the listener.
				NSLog.e("ad", "adnativecustom.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
				if (isReport) {
						ReportUtil.reportRequestError(activity, 1, 5, getPosId(activity), adError.getErrorMsg());
					}
				if (listener != null) {
						listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
					}
			}

		@Override
		public void onADError(NativeADDataRef arg0, AdError e) {
				// A null error is replaced by code -1 and a fixed message for the log, the report
				// and the listener.
				NSLog.e("ad", "adnativecustom.onADError", e == null ? new Exception("曝光错误") : new Exception(e.getErrorCode() + "," + e.getErrorMsg()));
				String errorMsg = e == null ? "曝光错误" : e.getErrorMsg();
				if (isReport) {
						ReportUtil.reportRequestError(activity, 1, 5, getPosId(activity), errorMsg);
					}
				if (listener != null && nativeAd != null) {
						listener.onError(new ADError(e == null ? -1 : e.getErrorCode(), errorMsg));
					}
			}

		@Override
		public void onADStatusChanged(NativeADDataRef adData) {
				// Logs status changes, except when an app ad has status 4.
				if (!adData.isAPP() || adData.getAPPStatus() != 4) {
						NSLog.d("ad", TsUtil.getNativeADSts(adData));
					}
			}

		@Override
		public void onADLoaded(List<NativeADDataRef> adList) {
				renderAds(adList);
			}
	}

	/**
	 * Passes each click to its ad's data reference so the SDK handles it, then reports the click.
	 */
	class AdClickListener implements View.OnClickListener
	{ // 点击广告触发事件
		private NativeADDataRef adRef;

		private AdClickListener(NativeADDataRef adRef) {
				this.adRef = adRef;
			}

		@Override
		public void onClick(View v) {
				if (adRef != null) {
						adRef.onClicked(v);
					}
				if (isReport) {
						ReportUtil.reportClick(activity, 1, 5, getPosId(activity));
					}
			}
	}

	/**
	 * On close, the listener gets the ad's index before it is removed from adRefs; the last ad
	 * closing destroys the whole container, otherwise only that ad's view is removed from its
	 * parent.
	 */
	class CloseClickListener implements View.OnClickListener
	{ // 关闭视图事件
		private ViewGroup closeTarget; // 要关闭的View
		private NativeADDataRef adRef;
		private boolean flag;

		/**
		   * @param closeTarget 要关闭的View
		   * @param adRef
		   */
		private CloseClickListener(ViewGroup closeTarget, NativeADDataRef adRef) {
				this.closeTarget = closeTarget;
				this.adRef = adRef;
			}

		@Override
		public void onClick(View v) {
				try {
						// A null target, list or data reference makes the click do nothing.
						if (closeTarget != null && adRefs != null && adRef != null) {
								if (listener != null) {
										listener
											.onClose(adRefs.indexOf(adRef), closeTarget);
									}
								if (adRefs.remove(adRef)) {
										if (adRefs.size() == 0) {
												destroy();
											}
										else {
												ViewGroup parent = (ViewGroup) closeTarget.getParent();
												if (parent.getChildCount() > 0) {
														parent.removeView(closeTarget);
													}
												else {
														destroy();
													}
											}
									}
							}
					} catch (Exception e) {
						NSLog.e("ad",
							"adnativecustom.closedClick", e);
						try {
								destroy();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
					}
			}
	}
}
