/*
 * Callback contract for a download task, reporting state changes, progress as finished and total
 * bytes, and errors.
 */
package com.ij.f.d.download.listener;

import com.ij.f.d.download.model.DownloadTask;
import com.ij.f.d.download.state.DownloadState;

public interface DownloadListener {
    void onStateChanged(DownloadTask task, DownloadState newState);

    void onProgress(DownloadTask task, long finishedBytes, long totalBytes);

    void onError(DownloadTask task, Exception e);
}
