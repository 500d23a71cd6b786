/*
 * Holds one download's task record and options, and sends start requests through a handler on the
 * main looper. That handler both changes the task state and launches the download.
 */
package com.ij.f.d.download;

import android.content.Context;

import com.ij.f.d.download.config.DownloadConfig;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.model.DownloadTask;
import com.ij.f.d.download.state.DownloadState;
import com.ij.net.download.DownloadHandler;

/**
 * 一个下载任务: 下载信息, 状态监听, 及把下载线程的消息交回主线程的处理器
 */
public final class DownloadCallback {
    public final DownloadTask fileInfo = new DownloadTask();
    public final DownloadHandler handler;
    public DownloadListener listener;

    private final DownloadConfig options = new DownloadConfig();

    public DownloadCallback(Context context) {
        handler = new DownloadHandler(context.getMainLooper(), this);
    }

    /**
     * 开始(或重新开始)下载
     */
    public synchronized void start() {
        // A task already in STARTED keeps running. Any other state, including a finished or failed
        // one, restarts from zero bytes and zero time.
        if (DownloadState.STARTED == fileInfo.state) {
            return;
        }
        fileInfo.finishedBytes = 0;
        fileInfo.finishedTimeMillis = 0;
        handler.changeState(DownloadState.STARTED);
        handler.download(options);
    }
}
