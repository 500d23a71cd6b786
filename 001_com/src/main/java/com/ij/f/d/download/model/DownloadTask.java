/*
 * Holds one download's mutable record: state, URL, file names, size, save path, and byte and time
 * counters. Callers read and write the public fields directly, since every getter and every setter
 * except setFileName is private. setFileName also derives the temporary file name. Only the state
 * field is volatile, so a state written by one thread is seen by other threads.
 */
package com.ij.f.d.download.model;

import com.ij.f.d.download.state.DownloadState;

public final class DownloadTask {
    // Volatile 防止jvm的指令重排，来保证所有线程状态的一致性
    public volatile DownloadState state = DownloadState.NEW;
    /**
     * finishedTimeMillis and finishedBytes start at zero.
     */
    public long finishedTimeMillis;
    public long finishedBytes;

    private long createdTimeMillis;
    private long updatedTimeMillis;

    public String fileUrl;
    public String fileName;
    /**
     * Set only by setFileName, so assigning fileName directly leaves this stale.
     */
    public String tempFileName;
    public long fileSize;
    public String savePath;

    /**
     * Created and updated times come from two separate clock reads, so they can differ by a
     * millisecond.
     */
    public DownloadTask() {
        createdTimeMillis = System.currentTimeMillis();
        updatedTimeMillis = System.currentTimeMillis();
    }

    private DownloadState getState() {
        return state;
    }

    private void setState(DownloadState state) {
        this.state = state;
    }

    private long getCreatedTimeMillis() {
        return createdTimeMillis;
    }

    private void setCreatedTimeMillis(long createdTimeMillis) {
        this.createdTimeMillis = createdTimeMillis;
    }

    private long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    private void setUpdatedTimeMillis(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    private long getFileSize() {
        return fileSize;
    }

    private String getFileName() {
        return fileName;
    }

    private String getTempFileName() {
        return tempFileName;
    }

    private String getFileUrl() {
        return fileUrl;
    }

    private void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    private long getFinishedTimeMillis() {
        return finishedTimeMillis;
    }

    private void setFinishedTimeMillis(long finishedTimeMillis) {
        this.finishedTimeMillis = finishedTimeMillis;
    }

    private long getFinishedBytes() {
        return finishedBytes;
    }

    private void setFinishedBytes(long finishedBytes) {
        this.finishedBytes = finishedBytes;
    }

    private String getSavePath() {
        return savePath;
    }

    private void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    private void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Appends ".t", so "movie.mp4" gives "movie.mp4.t", and a null name gives "null.t" through
        // string concatenation.
        this.tempFileName = this.fileName + ".t";
    }

    @Override
    public String toString() {
        // Labels the output FileInfo and leaves out tempFileName.
        return "FileInfo{" +
                "state=" + state +
                ", finishedTimeMillis=" + finishedTimeMillis +
                ", finishedBytes=" + finishedBytes +
                ", createdTimeMillis=" + createdTimeMillis +
                ", updatedTimeMillis=" + updatedTimeMillis +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", savePath='" + savePath + '\'' +
                '}';
    }
}
