// Stand-in for the ByteDance downloader's task holder (com.ss.android.socialbase.downloader.model.DownloadTaskHolder).
package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.aidl.DownloadRequest;

public class DownloadTaskHolder {
    private final DownloadInfo downloadInfo;
    private final DownloadRequest downloadRequest;

    public DownloadTaskHolder(DownloadInfo downloadInfo, DownloadRequest downloadRequest) {
        this.downloadInfo = downloadInfo;
        this.downloadRequest = downloadRequest;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public DownloadRequest getDownloadRequest() {
        return downloadRequest;
    }
}
