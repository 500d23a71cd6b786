/*
 * Wraps one banner created through ADShow and turns its callbacks into AIR status events whose
 * names end with the banner's target, so the AIR side can tell banners apart. Each control method
 * forwards to the ADShow banner and does nothing when none was returned.
 */
package com.calvoria.ij.h.ane;

import android.app.Activity;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;

public class Banner implements ADListener {
	private String target;
	private ADShow.ADBanner banner;

	/**
	 * Passing this as the listener routes the banner's callbacks into the three methods below; an
	 * exception from addBanner propagates to BannerManger.
	 */
	public Banner(Activity activity, BannerPosition position, int refreshTime, boolean showClose, String target) throws Exception {
		this.target = target;
		banner = ADShow.getInstance().addBanner(activity, position, refreshTime, showClose, target, this);
	}
	public void loadAd() {
		if (banner != null) banner.loadAd();
	}
	public void setRefresh(int refresh) {
		if (banner != null) banner.setRefresh(refresh);
	}
	public void setVisible(boolean visible) {
		if (banner != null) banner.setVisible(visible);
	}
	public void setBackgroupColor(String color) {
		if (banner != null) banner.setBackgroupColor(color);
	}
	public void setTitleFontSize(float size) {
		if (banner != null) banner.setTitleFontSize(size);
	}
	public void setTitleColor(String color) {
		if (banner != null) banner.setTitleColor(color);
	}
	public void setSubtitleFontSize(float size) {
		if (banner != null) banner.setSubtitleFontSize(size);
	}
	public void setSubtitleColor(String color) {
		if (banner != null) banner.setSubtitleColor(color);
	}
	public void removeBanner() {
		if (banner != null) banner.removeBanner();
	}
	/**
	 * The event name is the prefix plus the target: target "b1" gives "ad_banner_onErrorb1". The
	 * level holds "code,message".
	 */
	@Override
	public void onError(ADError adError) {
		AneEventBroadcast.broadcast(BannerManger.onError + target,
				adError.getErrorCode() + "," + adError.getErrorMsg());
	}
	@Override
	public void onSuccess() {
		AneEventBroadcast.broadcast(BannerManger.onSuccess + target, "");
	}
	@Override
	public void onClose() {
		AneEventBroadcast.broadcast(BannerManger.onClose + target, "");
	}
}
