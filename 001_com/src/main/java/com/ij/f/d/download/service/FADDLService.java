/*
 * Downloads APK files into a per-app folder and hands them to the system installer, showing a
 * progress notification for each download. onStartCommand reads an "apk_url" and optional
 * "apk_name" extra, then either installs an existing file, resumes a stopped task or calls
 * startDownload. startDownload builds a DownloadCallback and a notification, and stores both in a
 * NotificationHolder keyed by URL. The inner listener looks that holder up by URL on each state,
 * progress and error callback to update the notification. downloadDir must be set in onCreate
 * before any command arrives, because every file path is built by appending a file name to it.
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
import com.elberix.util.ResourceFinder;
import com.ij.ad.data.NotificationHolder;
import com.ij.f.d.download.DownloadCallback;
import com.ij.f.d.download.entity.DownloadTask;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.listener.DownloadListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FADDLService extends Service {
    /**
     * Keyed by download URL, so a second request for the same URL finds the existing task;
     * startDownload replaces the entry with a new holder.
     */
    private Map<String,NotificationHolder> downloadTasks;
    /**
     * Used as the log tag by the listener callbacks; it takes NotificationHolder's simple class
     * name, not this service's.
     */
    private final String logTag = NotificationHolder.class.getSimpleName();
    /**
     * Only assigned in startDownload and onDestroy; the listener callbacks read it, which works
     * because a download is only started after startDownload has set it.
     */
    private NotificationManager notificationManager = null;
    /**
     * Always ends with "/" once onCreate runs, so callers build full paths by plain concatenation
     * such as downloadDir + "app.apk".
     */
    private String downloadDir = "";//下载地址
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        downloadTasks=new HashMap<String,NotificationHolder>();
        // Files go under the app-specific external files directory when storage is mounted,
        // otherwise under internal storage.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            downloadDir = getExternalFilesDir(null).getAbsolutePath() + "/FADDOWNLOAD/";      //保存路径(后面记得加上"/")
        } else {
            downloadDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/FADDOWNLOAD/";
        }
        File saveFile = new File(downloadDir);
        // mkdirs creates any missing parent folders; its result is not checked.
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like one with no URL, so nothing is started.
        String str = intent == null ? null : intent.getStringExtra("apk_url");
        String apkNameStr = intent == null ? null : intent.getStringExtra("apk_name");
        if (str != null&& str.trim().length() > 0) {
            // For a URL ending in ".../app-v2.apk" the name becomes "app-v2.apk"; when no usable
            // name can be cut out, a timestamp name such as "1700000000000.apk" is used instead.
            String apkName = getApkName(str);
            if (apkName == null) {
                apkName = System.currentTimeMillis()+".apk";
            }
            NotificationHolder notificationHolder = downloadTasks.get(str);
            // With no usable earlier task for this URL, a file already in the download folder is
            // installed directly instead of being downloaded again.
            if(notificationHolder==null||notificationHolder.downloadTask==null|| notificationHolder.downloadTask.state==null){
                File file = new File(downloadDir + apkName);
                if (file.exists())
                    installApk(this, file);
                else
                    startDownload(str, downloadDir+apkName,apkNameStr);
            }else{
                switch (notificationHolder.downloadTask.state) {
                    case STOPPED:
                        // A stopped task with a live callback is resumed through it; without one a
                        // fresh download is started.
                        if(notificationHolder.downloadListener==null) {
                            startDownload(str, downloadDir + apkName,apkNameStr);
                        }else {
                            notificationHolder.downloadListener.start();
                        }
                        break;
                    case FAILED:
                    case UNKNOWN:
                        startDownload(str, downloadDir+apkName,apkNameStr);
                        break;
                    case SUCCEED:
                        File file2 = new File(downloadDir + apkName);
                        if (file2.exists())
                            installApk(this,file2);
                        else
                            startDownload(str,downloadDir+apkName,apkNameStr);
                        break;
                    // Any other state, such as a download in progress, just shows a "downloading"
                    // toast so a repeated request does not start a second copy.
                    default:
                        Toast.makeText(this, "正在下载...", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // The manager is fetched here again so notifications can be cancelled even if
        // startDownload never ran.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Collection<NotificationHolder> collection=this.downloadTasks.values();
        if(collection!=null){
            for(NotificationHolder notificationHolder:collection){
                // Each holder is handled in its own try block, so an exception for one task (for
                // example a null listener) does not stop cleanup of the rest.
                try{
                    notificationManager.cancel(notificationHolder.flags);
                    // Detaching the listener stops later callbacks from updating notifications of
                    // a service that is being destroyed.
                    notificationHolder.downloadListener.listener = null;
                    final DownloadCallback callback=notificationHolder.downloadListener;
                    Log.i("TAG", "DownloadTask# stop()# mFileInfo.getState(): " + callback.task.state);
                    switch (callback.task.state) {
                        case STARTED:
                            // A running task is only marked STOPPED, which lets a later
                            // onStartCommand resume it through the STOPPED branch.
                            callback.task.state = DownloadState.STOPPED;
                            break;
                        case SUCCEED:
                            // Finished and failed tasks post message 2 to the callback's handler
                            // instead.
                            callback.handler.obtainMessage(2).sendToTarget();
                            break;
                        case FAILED:
                            callback.handler.obtainMessage(2).sendToTarget();
                            break;
                        default:
                            break;
                    }
                }catch(Exception err){}
            }
        }
        super.onDestroy();
        this.stopSelf();
    }
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * Recomputes downloadDir using the same external-versus-internal choice as onCreate and
     * creates the folder if it is missing.
     */
    private void initDownloadDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadDir = getExternalFilesDir(null).getAbsolutePath() + "/FADDOWNLOAD/";
        } else {
            downloadDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/FADDOWNLOAD/";
        }
        File saveFile = new File(downloadDir);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
    }
    /**
     * Receives the DownloadCallback events for every task; it finds the notification to update by
     * looking up recorder.url in downloadTasks.
     */
    private class MyDownloadListener implements DownloadListener {
        //------------------------------------------------------------------------onStateChanged()
        @Override
        public void onStateChanged(DownloadTask recorder, DownloadState state) {
            Log.d(logTag, "MyDownloadListener# onStateChanged()# ---------- " + state + " ----------");
            NotificationHolder notificationHolder=downloadTasks.get(recorder.url);
            if(notificationHolder!=null){
                // The holder keeps the latest task object so onStartCommand can switch on its
                // current state.
                notificationHolder.downloadTask =recorder;
            }
            switch (state) {
                case STARTED:
                    Toast.makeText(FADDLService.this, "开始下载...", Toast.LENGTH_LONG).show();
                    break;
                case FAILED:
                    if(notificationHolder!=null){
                        try{
                            NotificationCompat.Builder builder = notificationHolder.builder;
                            builder.setContentText("下载失败");
                            // The failure text reuses the task's existing builder and notification
                            // id, so it replaces the progress notification instead of adding a new
                            // one.
                            notificationManager.notify(notificationHolder.flags, builder.build());
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            assert vibrator != null;
                            vibrator.vibrate(250);
                            Toast.makeText(FADDLService.this, "下载失败", Toast.LENGTH_SHORT).show();
                        }catch(Exception err){err.printStackTrace();}
                    }
                    break;
                case SUCCEED:
                    // On success the temporary download is promoted to its final name and the
                    // installer is opened.
                    File file=null;
                    final String fileName=recorder.fileName,
                            savePath=recorder.savePath,
                            tmpName=recorder.tempName;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        //在此之前需要判断下是否存在同名文件
                        file = new File(savePath + fileName);
                        // A leftover file with the final name is deleted first so the rename below
                        // does not collide with it.
                        if (file.exists()) {
                            file.delete();
                        }
                        //将下载完的临时文件改名为正式文件名
                        file = new File(savePath + tmpName);
                        if(file.exists()){
                            // After a successful rename the temp path no longer exists, so the
                            // delete that follows only matters when the rename fails.
                            file.renameTo(new File(savePath + fileName));
                            file.delete();
                        }
                        //设置安装相对路径
                        file = new File(savePath + fileName);
                        //判断Android版本是否大于23
                        if (Build.VERSION.SDK_INT >= 24) {
                            // On API 24 and above a plain file URI cannot be handed to another
                            // app, so a content URI from FADFileProvider is used along with a read
                            // grant.
                            Uri contentUri = FADFileProvider.getUriForFile(FADDLService.this, getPackageName() + ".FADFileProvider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(contentUri, FADDLService.this.getContentResolver().getType(contentUri));
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
                        }
                        if (notificationHolder!=null){
                            NotificationCompat.Builder builder = notificationHolder.builder;
                            // The pending intent lets the user reopen the installer by tapping the
                            // notification.
                            PendingIntent pIntent = PendingIntent.getActivity(FADDLService.this, 0, intent, 0);
                            builder.setContentText("下载完成,请点击安装");
                            // 添加意图
                            builder.setContentIntent(pIntent);
                            notificationManager.notify(notificationHolder.flags, builder.build());
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            assert vibrator != null;
                            vibrator.vibrate(250);
                            // The installer is started right away, and the notification is then
                            // cancelled on the next line.
                            startActivity(intent);
                            notificationManager.cancel(notificationHolder.flags);
                            Toast.makeText(FADDLService.this, "下载完成", Toast.LENGTH_SHORT).show();
                        }else {
                            // Without a holder there is no notification to update, so only the
                            // installer is launched, with a toast if that fails.
                            try {
                                startActivity(intent);
                            } catch (Exception startError) {
                                startError.printStackTrace();
                                Toast.makeText(FADDLService.this, "安装失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            Log.d(logTag, "MyDownloadListener# onStateChanged()# fileInfo: " + recorder);
        }

        //------------------------------------------------------------------------onProgress()
        @Override
        public void onProgress(DownloadTask task, long tmpSize, long speed) {
            // Progress is a whole percentage: 250 of 1000 bytes gives 25; a total of zero gives 0
            // instead of dividing by zero.
            int progress = task.totalSize == 0L ? 0 : (int) (task.downloaded * 100L / task.totalSize);
            // The computed speed is only logged; it is not shown in the notification.
            speed = speed != 0L ? speed / tmpSize : 0L;

            Log.d(logTag, "onProgress()# progress, speed: " + progress + ", " + speed);
            String url=task.url;
            NotificationHolder notificationHolder=downloadTasks.get(url);
            if(notificationHolder!=null){
                NotificationCompat.Builder builder = notificationHolder.builder;
                // The bar uses the raw byte counts as max and current value, and the content info
                // shows the same ratio as text via formatPercent.
                builder.setProgress((int) task.totalSize, (int) task.downloaded, false);
                builder.setContentInfo(formatPercent((int) task.downloaded, (int) task.totalSize));
                notificationManager.notify(notificationHolder.flags, builder.build());
            }
        }

        //-----------------------------------------------------------------------onError()
        @Override
        public void onError(DownloadTask recorder, Exception e) {
            e.printStackTrace();
            if (e.getCause() == null) {
                Log.d(logTag, "onError()# Message: " + e.getMessage());
            } else {
                Log.d(logTag, "onError()# Message: " + e.getMessage() + "\n" + e.getCause().getMessage());
            }
            Toast.makeText(FADDLService.this, "下载失败", Toast.LENGTH_SHORT).show();
            String url=recorder.url;
            NotificationHolder notificationHolder=downloadTasks.get(url);
            if(notificationHolder!=null){
                // The task is stored only when the holder has none yet, so onStartCommand can see
                // a state on its next request.
                if(notificationHolder.downloadTask==null){
                    notificationHolder.downloadTask=recorder;
                }
                NotificationCompat.Builder builder = notificationHolder.builder;
                builder.setContentText("下载失败");
                notificationManager.notify(notificationHolder.flags, builder.build());
            }
            if (e instanceof DownloadException) {
                // Only error code 11 gets this extra log line; the user sees the same failure
                // toast and notification text for every error.
                if (((DownloadException) e).errorCode == 11) {
                    Log.d(logTag, "onError()# !!!!!! DownloadException.EXCEPTION_NETWORK_FILE_IO_EXCEPTION !!!!!! Message: " + e.getMessage());
                }
            }
        }
    }
    private static String getApkName(String url){
        //截取字符串 字符串长度 url长度
        String fileName=null;
        // The name is the text between the last "/" and the last "."; for "a/b.c/get" the last "."
        // comes before the last "/", so null is returned.
        int start = url.lastIndexOf("/");
        int end = url.lastIndexOf(".");
        if (start != -1 && end > start) {
            fileName=url.substring(start + 1, end)+".apk";
        }
        return fileName;
    }

    /**
     * 下载操作
     */
    private synchronized void startDownload(String url,String filePath,String title) {
        // Each call makes a new listener, callback and notification, even when it is replacing an
        // earlier task for the same URL.
        MyDownloadListener myDownloadListener = new MyDownloadListener();
        DownloadCallback downloadCallback = new DownloadCallback(getApplicationContext());
        downloadCallback.task.url = url;
        // filePath is downloadDir plus a name, so this strips the folder again, for example
        // ".../FADDOWNLOAD/app.apk" yields "app.apk".
        String fileName = getApkName(filePath);
        downloadCallback.task.setFileName(fileName);
        String savePath = downloadDir;
        downloadCallback.task.savePath = savePath;
        downloadCallback.listener = myDownloadListener;
        // The current time truncated to int is used both as the notification id and in the channel
        // id, so every download gets its own channel and notification.
        int notificationHM = (int) System.currentTimeMillis();
        final String CHANNEL_ID = "my_channel_" + notificationHM;

        String appName=ResourceFinder.getAppLabel(this);
        notificationManager= (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels must exist before notifying on API 26 and above; older versions
        // ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

// 给Builder对象设置属性
        try{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(),CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setLargeIcon(ResourceFinder.drawableToBitmap(ResourceFinder.getAppIcon(this)))
                    .setContentTitle( title==null|| "" .equals(title) ?appName:title )
                    .setContentText("正在下载,请稍后...")
                    .setNumber(0)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
            ;
// Notification(通知)
            notificationManager.notify(notificationHM,builder.build());
            // The holder is stored only if building and posting the notification succeeded; the
            // download below starts either way, and in that case later callbacks find no holder.
            NotificationHolder notificationHolder=new NotificationHolder(builder,notificationHM,downloadCallback);
            downloadTasks.put(url,notificationHolder);

        }catch(Exception err){
            err.printStackTrace();
        }
        downloadCallback.start();
    }

    //格式化进度条
    private static String formatPercent(int count, int totals) {
        // Returns a two-decimal percentage, for example 512 of 1024 gives "50.00%"; a zero total
        // gives "0.00%".
        double per = 0;
        if (totals != 0) {
            per = count * 1.0 / totals;
        }
        DecimalFormat df = new DecimalFormat("0.00%");
        return df.format(per);
    }

    private static String getMimeType(File file) {
        String mimeType;

        try {
            String name = file.getName();
            // A name without a dot makes lastIndexOf return -1, so the whole name is used as the
            // extension.
            String extension = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (Exception e) {
            e.printStackTrace();
            // The APK MIME type is used only when reading the extension throws; an unknown
            // extension leaves mimeType null.
            mimeType = "application/vnd.android.package-archive";
        }
        return mimeType;
    }
    private void installApk(Context context, File file) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same URI choice as in the success handler: content URI with read grant on Android N
            // and above, file URI with a looked-up MIME type below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FADFileProvider.getUriForFile(context, context.getPackageName() + ".FADFileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
            } else {
                intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
            }
            // FLAG_ACTIVITY_NEW_TASK, set above, is required because the activity is started from
            // a service rather than an activity.
            context.startActivity(intent);
        }  catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "安装失败", Toast.LENGTH_LONG).show();
        }
    }
}
