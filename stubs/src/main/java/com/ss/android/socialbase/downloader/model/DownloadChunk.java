// Stand-in for the ByteDance downloader's chunk (com.ss.android.socialbase.downloader.model.DownloadChunk): one byte
// range [startOffset, endOffset] of a download and how far it got. This stand-in has host chunks only (no sub-chunks).
package com.ss.android.socialbase.downloader.model;

public class DownloadChunk {
    private final int id;
    private final int chunkIndex;
    private final long startOffset;
    private final long endOffset;
    private volatile long currentOffset;
    private volatile boolean downloading;
    private volatile boolean reuseConnection;
    private volatile Runnable chunkRunnable;

    public DownloadChunk(int id, int chunkIndex, long startOffset, long endOffset) {
        this.id = id;
        this.chunkIndex = chunkIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.currentOffset = startOffset;
    }

    public int getId() {
        return id;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getHostChunkIndex() {
        return chunkIndex;
    }

    public boolean isHostChunk() {
        return true;
    }

    public boolean hasSubChunks() {
        return false;
    }

    public DownloadChunk getFirstSubChunk() {
        return null;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public long getDownloadedBytes(boolean includeSubChunks) {
        return currentOffset - startOffset;
    }

    public boolean hasNoBytesDownload() {
        return currentOffset == startOffset;
    }

    public boolean isDownloaded() {
        return currentOffset > endOffset;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setReuseConnection(boolean reuseConnection) {
        this.reuseConnection = reuseConnection;
    }

    public void setChunkRunnable(Runnable chunkRunnable) {
        this.chunkRunnable = chunkRunnable;
    }
}
