/*
 * Runs as an unbound Android service that downloads APK files requested through start intents and
 * opens the system installer for them. onStartCommand reads the "apk_url" and "apk_name" extras
 * and derives a file name inside the download folder chosen in onCreate. It then installs an
 * existing file, resumes a stopped download, or starts a new DownloadCallback with its own
 * progress notification. The downloadTasks map, keyed by URL, is shared with the inner listener,
 * which stores the latest DownloadTask there and drives notification text, progress, toasts and
 * the install intent. onDestroy walks the same map to cancel notifications and halt tasks.
 */
package com.ij.f.d.download.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ij.f.d.ad.FADFileProvider;
import com.ij.ad.data.NotificationHolder;
import com.ij.f.d.download.DownloadCallback;
import com.ij.f.d.download.model.DownloadTask;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;
import com.elberix.util.ResourceFinder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FADDLService extends Service {
	/**
	 * The log tag is the simple name of NotificationHolder, not of this service, so log lines from
	 * here appear under that name.
	 */
	private final String logTag = NotificationHolder.class.getSimpleName();

	/**
	 * Set in startDownload and again in onDestroy; the listener callbacks use it to repost a
	 * holder's notification, so they rely on startDownload having run first.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * Each URL maps to one holder with its notification builder, notification id, callback and
	 * last reported task; a new startDownload for the same URL replaces the entry.
	 */
	private Map<String/* url */, NotificationHolder> downloadTasks;
	/**
	 * Always ends with a slash once onCreate has run, so file names are appended to it directly.
	 */
	private String downloadDir = "";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only driven through start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloadTasks = new HashMap<String, NotificationHolder>();
		// App-specific external storage is used when it is mounted, otherwise the internal files
		// directory.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			downloadDir = getExternalFilesDir(null)
					.getAbsolutePath() + "/FADDOWNLOAD/";
		} else {
			downloadDir = getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/FADDOWNLOAD/";
		}
		File dir = new File(downloadDir);
		if (!dir.exists()) {
			// mkdirs also creates missing parent folders; its result is ignored.
			dir.mkdirs();
		}
	}
	
	/**
	 * 初始化apk文件存放路径
	 */
	private void initDownloadDir() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			downloadDir = getExternalFilesDir(null).getAbsolutePath() + "/FADDOWNLOAD/";
		} else {
			downloadDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/FADDOWNLOAD/";
		}
		File dir = new File(downloadDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * SD卡是否挂载
	 */
	private static boolean isExternalStorageMounted() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return true;
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no extras, so nothing is downloaded or installed.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String url = intent.getStringExtra("apk_url");
		String apkName = intent.getStringExtra("apk_name");
		// Missing or blank URLs are ignored.
		if (url != null && url.trim().length() > 0) {
			String saveName = getApkName(url);
			if (saveName == null) {
				saveName = System.currentTimeMillis() + ".apk";
			}
			NotificationHolder task = downloadTasks.get(url);
			// With no known state the disk decides: an existing file is installed, otherwise a
			// download starts.
			if (task == null || task.downloadTask == null || task.downloadTask.state ==null) {
				File file = new File(downloadDir + saveName);
				if (file.exists()) {
					installApk(FADDLService.this, file);
				} else {
					startDownload(url, downloadDir + saveName, apkName);
				}
			} else {
				// STARTED and any other state not listed reach the default branch, which only
				// shows a "downloading" toast so the same URL is not fetched twice.
				switch (task.downloadTask.state) {
				case FAILED:
				case UNKNOWN:
					startDownload(url, downloadDir + saveName, apkName);
					break;
				case STOPPED:
					// A stopped task without a callback cannot be resumed, so a fresh download
					// replaces it.
					if (task.downloadListener == null) {
						startDownload(url, downloadDir + saveName, apkName);
					} else {
						task.downloadListener.start();
					}
					break;
				case SUCCEED:
					File file = new File(downloadDir + saveName);
					// A recorded success is trusted only if the file is still on disk.
					if (file.exists()) {
						installApk(FADDLService.this, file);
					} else {
						startDownload(url, downloadDir + saveName, apkName);
					}
					break;
				default:
					Toast.makeText(FADDLService.this, "正在下载...", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static String getApkName(String url) {
		int lastSegmentStart = url.lastIndexOf("/");
		int lastDotStart = url.lastIndexOf(".");
		if (lastSegmentStart != -1 && lastDotStart != -1 && lastDotStart > lastSegmentStart) {
			return url.substring(lastSegmentStart + "/".length(), lastDotStart) + ".apk";
		}
		return null;
	}

	/**
	 * Synchronized on the service instance, so concurrent calls create holders one at a time.
	 */
	private synchronized void startDownload(String url, String path, String name) {
		DownloadCallback downloadListener = new DownloadCallback(getApplicationContext());
		downloadListener.fileInfo.fileUrl = url;
		// The path ends with saveName, which already ends in ".apk", so this returns saveName
		// itself.
		downloadListener.fileInfo.setFileName(getApkName(path));
		downloadListener.fileInfo.savePath = downloadDir;
		downloadListener.listener = new MyDownloadListener();
		// The notification id is the current time truncated to int, and the channel id reuses it,
		// so on Android O and later each download gets its own channel.
		final int notify_id = (int) System.currentTimeMillis();
		String channelId = "my_channel_" + notify_id;
		String channelName = ResourceFinder.getAppLabel(FADDLService.this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
		// If building the notification throws, no holder is stored, yet the download still starts
		// below; listener callbacks then find no holder and skip notification updates.
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);/* 兼容低版本 */
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setLargeIcon(ResourceFinder.drawableToBitmap(ResourceFinder.getAppIcon(FADDLService.this)));
			builder.setContentTitle((name == null || name.length() == 0) ? channelName : name);
			builder.setContentText("正在下载,请稍后...");
			builder.setNumber(0);/* 设置数量为几则显示几 */
			builder.setAutoCancel(true);/* 使通知在点击后自动删除 */
			builder.setWhen(System.currentTimeMillis());
			notificationManager.notify(notify_id, builder.build());
			NotificationHolder task = new NotificationHolder(builder, notify_id, downloadListener);
			downloadTasks.put(url, task);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Started last so the holder is already in the map when the first callbacks look it up by
		// URL.
		downloadListener.start();
	}

	/**
	 * Returns a two-decimal percentage: 512 of 2048 gives "25.00%", and a total of 0 gives "0.00%"
	 * instead of dividing by zero.
	 */
	private static String formatPercent(int val, int total) {
		double percent = 0.0;
		if (total != 0) {
			percent = val * 1.0 / total;
		}
		DecimalFormat df = new DecimalFormat("0.00%");
		return df.format(percent);
	}

	/**
	 * Receives callbacks from every DownloadCallback started here and applies them to the holder
	 * found by the task's URL.
	 */
	private class MyDownloadListener implements DownloadListener
	{

		@Override
		public void onStateChanged(DownloadTask downloadTask, DownloadState state) {
			Log.d(logTag, "MyDownloadListener# onStateChanged()# ---------- " + 
							  state + " ----------");
			NotificationHolder task = downloadTasks.get(downloadTask.fileUrl);
			if (task != null) {
				// Keeps the latest task so the next onStartCommand for this URL can branch on its
				// state.
				task.downloadTask = downloadTask;
			}
			switch (state) {
			case STARTED:
				Toast.makeText(FADDLService.this, "开始下载...", Toast.LENGTH_LONG).show();
				break;
			case SUCCEED:
				final String fileName = downloadTask.fileName;
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// Any earlier file with the final name is removed first so the temp file can
					// be renamed onto it.
					File oldFile = new File(downloadTask.savePath + fileName);
					if (oldFile.exists()) {
						oldFile.delete();
					}
					File file = new File(downloadTask.savePath
							+ downloadTask.tempFileName);
					if (file.exists()) {
						file.renameTo(new File(downloadTask.savePath + fileName));
						file.delete();
					}
					File newFile = new File(downloadTask.savePath + fileName);
					// From Android N a FileProvider content Uri with a read grant is used; older
					// versions get a plain file Uri and a MIME type from the extension.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri uri = FADFileProvider.getUriForFile(
								FADDLService.this,
								FADDLService.this.getPackageName() + ".FADFileProvider",
								newFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, FADDLService.this.getContentResolver().getType(uri));
					} else {
						intent.setDataAndType(Uri.fromFile(newFile), getMimeType(newFile));
					}
					// Without a holder there is no notification to update, so the installer is
					// opened directly.
					if (task == null) {
						try {
							FADDLService.this.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(FADDLService.this, "安装失败",Toast.LENGTH_LONG).show();
						}
					} else {
						NotificationCompat.Builder builder = task.builder;
						// The notification's tap action carries the same install intent; it is
						// posted, then the installer is started and the notification cancelled.
						PendingIntent pIntent = PendingIntent.getActivity(FADDLService.this, 0, intent, 0);
						builder.setContentText("下载完成,请点击安装");
						builder.setContentIntent(pIntent);
						notificationManager.notify(task.flags, builder.build());
						Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						assert vibrator != null;
						vibrator.vibrate(250);
						FADDLService.this.startActivity(intent);

						notificationManager.cancel(task.flags);
						Toast.makeText(FADDLService.this, "下载完成", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FAILED:
				try {
					if (task != null) {
						NotificationCompat.Builder builder = task.builder;
						builder.setContentText("下载失败");
						notificationManager.notify(task.flags, builder.build());
						Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						assert vibrator != null;
						vibrator.vibrate(250);
						Toast.makeText(FADDLService.this, "下载失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			Log.d(logTag, "MyDownloadListener# onStateChanged()# fileInfo: " + 
							downloadTask);
		}

		@Override
		public void onProgress(DownloadTask downloadTask, long costTime, long speed) {
			int progress = 0;
			if (downloadTask.fileSize == 0) {
				progress = 0;
			} else {
				// 300 finished bytes of 1200 gives 25; multiplying by 100 before dividing keeps
				// the integer result exact to the percent.
				progress = (int) ((downloadTask.finishedBytes * 100) / downloadTask.fileSize);
			}
			if (speed == 0) {
				speed = 0;
			} else {
				// A nonzero speed is divided by costTime; a zero speed is left unchanged.
				speed = speed / costTime;
			}
			String url = downloadTask.fileUrl;
			Log.d(logTag, "onProgress()# progress, speed: " + progress + ", " + speed);
			NotificationHolder task = downloadTasks.get(url);
			if (task != null) {
				NotificationCompat.Builder builder = task.builder;
				// Progress uses raw byte counts as max and current value, while the percent text
				// comes from formatPercent.
				builder.setProgress((int) downloadTask.fileSize, (int)downloadTask.finishedBytes,false);
				builder.setContentInfo(formatPercent((int) downloadTask.finishedBytes,(int) downloadTask.fileSize));
				notificationManager.notify(task.flags, builder.build());
			}
		}

		@Override
		public void onError(DownloadTask downloadTask, Exception e) {
			e.printStackTrace();
			if (e.getCause() == null) {
				Log.d(logTag, "onError()# Message: " + e.getMessage());
			} else {
				Log.d(logTag, "onError()# Message: " + e.getMessage() + "\n" + e.getCause().getMessage());
			}
			Toast.makeText(FADDLService.this, "下载失败", Toast.LENGTH_SHORT).show();
			String url = downloadTask.fileUrl;
			NotificationHolder task = downloadTasks.get(url);
			if (task != null) {
				// The task is stored only when none was recorded yet, so onStartCommand can later
				// see the failed state.
				if (task.downloadTask == null) {
					task.downloadTask = downloadTask;
				}
				NotificationCompat.Builder builder = task.builder;
				builder.setContentText("下载失败");
				notificationManager.notify(task.flags, builder.build());
			}
			if (e instanceof DownloadException) {
				DownloadException downloadException = (DownloadException) e;
				// Taken together these tests pass only when errorCode is 11, the only code that is
				// logged.
				if (downloadException.errorCode != 0
						&& 6 != downloadException.errorCode
						&& 8 != downloadException.errorCode
						&& 9 != downloadException.errorCode
						&& 10 != downloadException.errorCode
						&& 11 == downloadException.errorCode) {
					Log.d(logTag, "onError()# !!!!!! DownloadException.EXCEPTION_NETWORK_FILE_IO_EXCEPTION !!!!!! " + 
								  "Message: " + e.getMessage());
				}
			}
		}
	}

	private void installApk(Context context, File file) {
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				/*========= 系统版本大于等于7.0 ===========*/
				Uri apkUri = FADFileProvider.getUriForFile(
						context,
						context.getPackageName() + ".FADFileProvider",
						file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri,
						context.getContentResolver().getType(apkUri));
			} else {
				/*========= 系统版本小于7.0 ============*/
				intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(FADDLService.this, "安装失败",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lowercases the text after the last dot, so "Game.APK" gives "apk"; a name without a dot uses
	 * the whole name. The package-archive type is returned only if extracting the extension
	 * throws.
	 */
	private static String getMimeType(File f) {
		try {
			String path = f.getName();
			String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
			return MimeTypeMap.getSingleton()
			.getMimeTypeFromExtension(extension);
		} catch (Exception e) {
			e.printStackTrace();
			return "application/vnd.android.package-archive";
		}
	}

	@Override
	public void onDestroy() {
		// Fetched again because startDownload may never have run.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Collection<NotificationHolder> tasks = downloadTasks.values();
		if (tasks != null) {
			for (NotificationHolder task : tasks) {
				try {
					// Each holder is handled in its own try, so a failure on one does not stop the
					// rest from being cancelled.
					notificationManager.cancel(task.flags);
					// Detaching the listener first keeps this task's later callbacks from touching
					// notifications after the service is gone.
					task.downloadListener.listener = null;
					DownloadCallback downloadListener = task.downloadListener;
					Log.i("TAG", "DownloadTask# stop()# mFileInfo.getState(): " + downloadListener.fileInfo.state);
					// A running task is marked STOPPED, succeeded or failed tasks get message 2
					// posted to their handler, and other states are left alone.
					switch (downloadListener.fileInfo.state) {
					case STARTED:
						downloadListener.fileInfo.state = DownloadState.STOPPED;
						break;
					case SUCCEED:
						downloadListener.handler.obtainMessage(2).sendToTarget();
						break;
					case FAILED:
						downloadListener.handler.obtainMessage(2).sendToTarget();
						break;
					default:
						break;
					}
				} catch (Exception e) {

				}
			}
		}
		super.onDestroy();
		stopSelf();
	}

}
