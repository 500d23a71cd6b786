package com.ss.android.socialbase.downloader.chunk;

import com.ss.android.socialbase.downloader.exception.ChunkAction;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.DownloadChunk;

/**
 * 下载回调
 */
public interface ChunkCallback {
    /**
     * 剩余空间是否足够写入length大小的数据
     */
    boolean hasEnoughSpace(long length);

    /**
     * 下载遇到可重试的异常，是否要重试
     */
    boolean shouldRetry(DownloadException ex);

    /**
     * 重试的决策
     */
    ChunkAction onRetryDecision(DownloadException ex, long redoBytes);

    /**
     * 下载遇到致命的错误，重试无效
     */
    void onFatalError(DownloadException ex);

    /**
     * 自行下载一片文件完成
     */
    void onChunkFinished(ChunkRunnable downloader);

    /**
     * 可以窃取一片文件
     */
    DownloadChunk getNextChunk(int index);
}
