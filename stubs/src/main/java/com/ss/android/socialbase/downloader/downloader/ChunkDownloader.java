// Stand-in for the ByteDance downloader's chunk writer (com.ss.android.socialbase.downloader.downloader.ChunkDownloader):
// reads one chunk's response into the target file at the chunk's offsets. The callback (the project's ChunkCallback)
// is not called here, so it is taken as an Object: stubs are built before the project.
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.speed.HttpConnection;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ChunkDownloader {
    private final DownloadInfo downloadInfo;
    private final HttpConnection connection;
    private final DownloadChunk chunk;
    private long endOffset;
    private volatile long currentOffset;
    private volatile boolean stopped;

    public ChunkDownloader(DownloadInfo downloadInfo, HttpConnection connection, DownloadChunk chunk, Object callback) {
        this.downloadInfo = downloadInfo;
        this.connection = connection;
        this.chunk = chunk;
        this.currentOffset = chunk.getStartOffset();
        this.endOffset = chunk.getEndOffset();
    }

    public void setChunkRange(long startOffset, long endOffset, long contentLength) {
        this.currentOffset = startOffset;
        this.endOffset = endOffset;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    public void syncProgress(long oldOffset, long newOffset) {
        if (currentOffset == oldOffset) {
            currentOffset = newOffset;
        }
    }

    public void download() throws DownloadException {
        RandomAccessFile file = null;
        InputStream in = null;
        try {
            in = connection.getInputStream();
            file = new RandomAccessFile(downloadInfo.getTargetFilePath(), "rw");
            file.seek(currentOffset);
            byte[] buffer = new byte[8192];
            int n;
            while (!stopped && currentOffset <= endOffset && (n = in.read(buffer)) != -1) {
                n = (int) Math.min(n, endOffset - currentOffset + 1);
                file.write(buffer, 0, n);
                currentOffset += n;
                chunk.setCurrentOffset(currentOffset);
            }
            if (!stopped && currentOffset <= endOffset) {
                throw new DownloadException(DownloadUtils.ERROR_NETWORK, "chunk " + chunk.getChunkIndex() + " ended at " + currentOffset);
            }
        } catch (IOException e) {
            throw new DownloadException(DownloadUtils.ERROR_NETWORK, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    public void pause() {
        stopped = true;
    }

    public void cancel() {
        stopped = true;
    }
}
