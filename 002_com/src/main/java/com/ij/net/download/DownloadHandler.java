/*
 * Delivers the download thread's messages on the given looper and turns them into listener calls
 * and state changes on the shared file info. download() starts a DownloadThread and gives it this
 * handler to post to. handleMessage maps each message code to a progress report or a final state.
 */
package com.ij.net.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ij.f.d.download.DownloadCallback;
import com.ij.f.d.download.config.DownloadConfig;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;

/**
 * 事件处理器: 在主线程把下载线程的消息交给下载监听
 * <p>
 * 		100	进度 (obj: long[]{间隔毫秒, 间隔字节})
 * 		2	已停止
 * 		3	下载完成
 * 		4	下载出错 (obj: Exception)
 */
public final class DownloadHandler extends Handler {

    private final DownloadCallback callback;

    public DownloadHandler(Looper looper, DownloadCallback callback) {
        super(looper);
        this.callback = callback;
    }

    /**
     * 启动下载线程
     */
    public void download(DownloadConfig options) {
        new DownloadThread(options, callback.fileInfo, this).start();
    }

    public void changeState(DownloadState state) {
        // The state is written before the listener is told, so a listener reading fileInfo.state
        // sees the new value.
        callback.fileInfo.state = state;
        DownloadListener listener = callback.listener;
        if (listener != null) {
            listener.onStateChanged(callback.fileInfo, state);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadListener listener = callback.listener;
        switch (msg.what) {
            case 100:
                // obj must be a long[] with at least two entries, or this throws on the looper
                // thread.
                long[] values = (long[]) msg.obj;
                if (listener != null) {
                    listener.onProgress(callback.fileInfo, values[0], values[1]);
                }
                break;
            case 2:
                changeState(DownloadState.STOPPED);
                break;
            case 3:
                changeState(DownloadState.SUCCEED);
                break;
            case 4:
                // FAILED is set before onError so the listener sees it. changeState then sets it
                // again and fires onStateChanged, so one error gives two listener calls.
                callback.fileInfo.state = DownloadState.FAILED;
                if (listener != null) {
                    listener.onError(callback.fileInfo, (Exception) msg.obj);
                }
                changeState(DownloadState.FAILED);
                break;
            default:
                break;
        }
    }
}
