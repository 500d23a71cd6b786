// Stand-in for the ByteDance downloader's download record (com.ss.android.socialbase.downloader.model.DownloadInfo):
// what to fetch, where to save it, and the error that ended it.
package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.f.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadInfo {
    private final int id;
    private final String url;
    private final String savePath;
    private final String name;
    private final long totalBytes;
    private final List<e> extraHeaders = new ArrayList<e>();
    private volatile DownloadException failedException;

    public DownloadInfo(int id, String url, String savePath, String name, long totalBytes) {
        this.id = id;
        this.url = url;
        this.savePath = savePath;
        this.name = name;
        this.totalBytes = totalBytes;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public List<e> getExtraHeaders() {
        return extraHeaders;
    }

    public String getETag() {
        return null;
    }

    public boolean isHttpServiceBackupEnabled() {
        return false;
    }

    public String getHttpServiceConfig() {
        return null;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getTargetFilePath() {
        return new File(savePath, name).getPath();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public DownloadException getFailedException() {
        return failedException;
    }

    public void setFailedException(DownloadException failedException) {
        this.failedException = failedException;
    }
}
