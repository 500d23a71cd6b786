/*
 * Bundles a notification builder, a flags value, a download callback and a download task so one
 * download's notification state can be passed around as a single object.
 */
package com.ij.ad.data;

import android.support.v4.app.NotificationCompat;

import com.ij.f.d.download.DownloadCallback;
import com.ij.f.d.download.model.DownloadTask;

public class NotificationHolder {
	public int flags = 0x00010000;
	public NotificationCompat.Builder builder;
	public DownloadCallback downloadListener;
	/**
	 * Not set by the constructor; it stays null until setDownloadTask is called.
	 */
	public DownloadTask downloadTask;

	public NotificationHolder(NotificationCompat.Builder builder, int flags, DownloadCallback downloadListener) {
		this.builder = builder;
		// The constructor argument replaces the field's initial flags value.
		this.flags = flags;
		this.downloadListener = downloadListener;
	}

	private NotificationCompat.Builder getBuilder() {
		return builder;
	}

	private int getFlags() {
		return flags;
	}

	private DownloadCallback getDownloadListener() {
		return downloadListener;
	}

	private DownloadTask getDownloadTask() {
		return downloadTask;
	}

	private void setDownloadTask(DownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}
}
