/*
 * Downloads one chunk of a file over HTTP through a ChunkDownloader, then keeps taking more chunks
 * from the ChunkCallback until none is left, the runnable is paused or canceled, or a chunk fails.
 * For each chunk, downloadChunk opens a ranged connection (or uses one handed to the constructor)
 * and checks the response. On a DownloadException it asks the callback whether and how to retry,
 * and rolls stored offsets back before retrying. pause and cancel set flags that are read between
 * steps and forward to the active ChunkDownloader, and run always ends by calling onChunkFinished.
 */
package com.ss.android.socialbase.downloader.chunk;

import android.annotation.SuppressLint;

import com.ss.android.socialbase.downloader.aidl.DownloadRequest;
import com.ss.android.socialbase.downloader.exception.ChunkAction;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.downloader.ChunkDownloader;
import com.ss.android.socialbase.downloader.downloader.DownloadConfig;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.logger.DownloadLogger;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTaskHolder;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.ss.android.socialbase.downloader.impls.UrlResolver;
import com.ss.android.socialbase.downloader.speed.HttpConnection;

import java.io.IOException;
import java.util.List;

/**
 * 单个分片的下载任务
 */
public class ChunkRunnable implements Runnable{

    private static final String TAG = ChunkRunnable.class.getSimpleName();

    private final DownloadTaskHolder taskHolder;
    private DownloadInfo downloadInfo;
    private DownloadConfig config;

    // 最开始的分片
    private DownloadChunk initialChunk;
    // 当前执行的分片，初始值为 initialChunk，后续可能通过 ChunkCallback 动态替换
    private DownloadChunk currentChunk;

    /**
     * A new one is created for each attempt in downloadChunk; pause, cancel and onProgress act on
     * whichever one is current.
     */
    private ChunkDownloader chunkDownloader;
    /**
     * Set when a connection is passed to the constructor. closeConnection nulls it after every
     * attempt, so a handed-in connection serves only the first attempt, and later attempts open a
     * fresh ranged request.
     */
    private HttpConnection connection;
    private final ChunkCallback callback;

    /**
     * Written by pause and cancel from other threads and read between steps of the download loop;
     * once set, neither flag is cleared.
     */
    private volatile boolean paused;
    private volatile boolean canceled;

    public ChunkRunnable(DownloadChunk chunk, DownloadTaskHolder taskHolder, HttpConnection connection, ChunkCallback callback) {
        this(chunk, taskHolder, callback);
        // Set after the other constructor runs, so downloadChunk treats this connection as already
        // open and skips the range request and the response check.
        this.connection = connection;
    }

    public ChunkRunnable(DownloadChunk chunk, DownloadTaskHolder taskHolder, ChunkCallback callback) {
        this.initialChunk = chunk;
        this.taskHolder = taskHolder;
        if (taskHolder != null) {
            downloadInfo = taskHolder.getDownloadInfo();
        }
        this.callback = callback;
        this.config = Downloader.getDownloadConfig();
        // Links the chunk back to this runnable; run repeats this for each chunk it takes over.
        this.initialChunk.setChunkRunnable(this);
    }

    /**
     * Always the index of the chunk this runnable started with, even after it moves on to other
     * chunks.
     */
    public int getChunkIndex() {
        return initialChunk.getChunkIndex();
    }

    /**
     * Uses the request's own resolver when the DownloadRequest also implements UrlResolver;
     * otherwise the stored url is used unchanged.
     */
    private String resolveUrl() {
        DownloadRequest request = taskHolder.getDownloadRequest();
        UrlResolver urlResolver = null;
        if(request != null && request instanceof UrlResolver) {
            urlResolver = (UrlResolver) request;
        }
        String url = downloadInfo.getUrl();
        if(urlResolver != null) {
            url = urlResolver.resolve(url, false);
        }
        return url;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void run() {
        // Lowers the thread priority so chunk work runs in the background.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        currentChunk = initialChunk;
        try {
            for (; ; ) {
                currentChunk.setChunkRunnable(this);
                if (downloadChunk(currentChunk)) {
                    //标记该片完成
                    currentChunk.setDownloading(false);
                    DownloadLogger.debug(TAG, "chunkRunnable " + initialChunk.getChunkIndex() + " downloaded completed");
                } else {
                    currentChunk.setDownloading(false);
                    return;
                }

                // 下载完成，寻找还有没有完成的分片
                if (isStopped()) {
                    return;
                }
                // Asks for another unfinished chunk, passing the index of the chunk just finished;
                // null means nothing is left, and the loop ends.
                currentChunk = callback.getNextChunk(currentChunk.getChunkIndex());
                if (isStopped() || currentChunk == null) {
                    return;
                }

                DownloadLogger.debug(TAG, "has uncompleted chunk:" + (currentChunk != null));

                try {
                    // Waits 50 ms before starting the next chunk.
                    Thread.sleep(50L);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        } finally {
            // The finally block runs on every exit path, including exceptions, so the connection
            // is closed and onChunkFinished is called once for each run call.
            if (currentChunk != null) {
                currentChunk.setDownloading(false);
            }
            closeConnection();
            DownloadLogger.debug(TAG, "isStoppedStatus paused:" + paused + " cancel:" + canceled);
            callback.onChunkFinished(ChunkRunnable.this);
        }
    }

    // 同步当前下载已经下载的进度
    public void onProgress(long oldIndex, long newIndex) {
        if (chunkDownloader == null) {
            return;
        }
        chunkDownloader.syncProgress(oldIndex, newIndex);
    }

    /**
     * True when the current attempt uses a connection supplied from outside rather than one it
     * opened itself.
     */
    private boolean connected = false;

    /**
     * 执行下载，如果中间出现异常，采用遍历重试。
     */
    private boolean downloadChunk(DownloadChunk chunk) {
        DownloadLogger.debug(TAG, "downloadChunkInner downloadChunk is HostChunk:"+chunk.isHostChunk()+ " chunkIndex:"+chunk.getChunkIndex());
        // Each pass is one attempt. The loop repeats only when a retryable DownloadException is
        // caught and the callback does not answer RETURN.
        for (;;) {
            boolean downloadStarted = false;
            DownloadChunk firstSubChunk = null;
            // A host chunk whose first sub-chunk shares its index downloads only that sub-chunk's
            // range and carries on that sub-chunk's progress.
            if(chunk.isHostChunk() && chunk.hasSubChunks()) {
                DownloadChunk fc = chunk.getFirstSubChunk();
                if(fc != null && fc.getChunkIndex() == chunk.getChunkIndex()) {
                    firstSubChunk = fc;
                }
            }

            // If that sub-chunk's hasNoBytesDownload() is true, the chunk counts as done without
            // sending any request.
            if(firstSubChunk != null && firstSubChunk.hasNoBytesDownload()) {
                DownloadLogger.debug(TAG, "firstSubChunk.hasNoBytesDownload():"+firstSubChunk.hasNoBytesDownload());
                return true;
            }

            long startOffset = chunk.getStartOffset();
            long endOffset = chunk.getEndOffset();
            // bytesBaseLine is the offset that progress is rolled back to when a started attempt
            // fails.
            long bytesBaseLine = chunk.getStartOffset();
            if(firstSubChunk != null) {
                bytesBaseLine = firstSubChunk.getStartOffset();
                startOffset = firstSubChunk.getStartOffset();
                endOffset = firstSubChunk.getEndOffset();
            }

            try {
                if (isStopped()) {
                    return false;
                }

                String urlToUse = resolveUrl();

                connected = connection != null;

                // Records on the chunk whether this attempt reuses a supplied connection.
                chunk.setReuseConnection(connected);

                try {
                    if(!connected) {
                        List realHeaders = downloadInfo.getExtraHeaders();
                        DownloadLogger.debug(TAG, "download chunk add range :"+chunk.getChunkIndex());
                        // Adds a range header for startOffset to endOffset to the extra headers
                        // and passes the ETag along.
                        List tempHeaders = DownloadUtils.addRangeHeader(realHeaders, downloadInfo.getETag(), startOffset, endOffset);
                        connection = Downloader.createConnection(downloadInfo.isHttpServiceBackupEnabled(), downloadInfo.getHttpServiceConfig(), urlToUse, tempHeaders);
                    }

                } catch (Throwable throwable) {
                    // Failures while opening go to DownloadUtils.handleException. A
                    // DownloadException it throws reaches the retry logic below; if it returns
                    // normally, the null check that follows catches a missing connection.
                    DownloadUtils.handleException(throwable);
                }

                if (isStopped()) {
                    return false;
                }

                if (connection == null) {
                    // Code 1022 is thrown as a DownloadException so the retry decision below
                    // applies to it.
                    throw new DownloadException(1022, new IOException("download can't continue, chunk connection is null"));
                }


                // Only connections opened here have their response code checked; a handed-in
                // connection is used as it is. A non-success code raises 1002, which the
                // surrounding catch also sends through handleException.
                if(!connected) {
                    try {
                        int responseCode = connection.getResponseCode();
                        if (!DownloadUtils.isResponseCodeSuccess(responseCode)) {
                            throw new DownloadException(1002, String.format("Http response error , code is : %s ", String.valueOf(responseCode)));
                        }
                    } catch (Throwable throwable) {
                        DownloadUtils.handleException(throwable);
                    }
                }

                // A new ChunkDownloader is made for each attempt, so the one used for offsets and
                // pausing is always the latest.
                chunkDownloader = new ChunkDownloader(downloadInfo, connection, chunk, callback);

                if(firstSubChunk != null) {
                    // 继承分片的下载进度
                    long currentDownloadSize = firstSubChunk.getDownloadedBytes(false);
                    // Example: a sub-chunk from 1000 to 1999 gives 1000 bytes. An end of 0, or an
                    // end below the start, falls back to the bytes already downloaded.
                    long contentLength = (endOffset != 0 && endOffset >= startOffset) ? (endOffset - startOffset + 1) : currentDownloadSize;
                    chunkDownloader.setChunkRange(firstSubChunk.getStartOffset(), firstSubChunk.getEndOffset(), contentLength);
                }

                // From this point a failure may already have written bytes, so the catch rolls
                // progress back to bytesBaseLine.
                downloadStarted = true;
                chunkDownloader.download();
                return true;
            } catch (DownloadException ex) {
                if (callback.shouldRetry(ex)) {
                    long redoBytes = 0;

                    if(downloadStarted) {
                        if (chunkDownloader == null) {
                            callback.onFatalError(ex);
                            return false;
                        }

                        // Example: a baseline of 1000 and a current offset of 1600 give 600 bytes
                        // to redo, which are passed to onRetryDecision; reportBytes then resets
                        // the stored offset to 1000.
                        redoBytes = chunkDownloader.getCurrentOffset() - bytesBaseLine;
                        reportBytes(chunk, bytesBaseLine);
                    }

                    // RETURN ends this chunk without calling onFatalError; any other action
                    // retries.
                    if (callback.onRetryDecision(ex, redoBytes) == ChunkAction.RETURN) {
                        return false;
                    }

                    // The next attempt must open its own ranged connection instead of reusing this
                    // one.
                    chunk.setReuseConnection(false);
                    closeConnection();

                } else {
                    // A non-retryable error is reported once through onFatalError, and the chunk
                    // stops.
                    callback.onFatalError(ex);
                    return false;
                }
            } catch (Throwable e) {
                // Other throwables are not retried. If handleException turns one into a
                // DownloadException, it is reported as fatal; otherwise the chunk just ends with
                // false.
                try {
                    DownloadUtils.handleException(e);
                    return false;
                } catch (DownloadException ex) {
                    callback.onFatalError(ex);
                    return false;
                }
            } finally {
                // The connection is closed after every attempt, whether it succeeded or failed.
                closeConnection();
            }
        }
    }

    // 回退已经下载的进度
    private void reportBytes(DownloadChunk chunk, long bytesBaseLine) {

        // For a host chunk, the rollback applies to its first sub-chunk; a host chunk without one
        // updates its own stored offset instead.
        DownloadChunk targetChunk;
        if (chunk.isHostChunk()) {
            targetChunk = chunk.getFirstSubChunk();
        } else {
            targetChunk = chunk;
        }
        if (targetChunk != null) {
            boolean isDownloaded = targetChunk.isDownloaded();
            // If the sub-chunk is already marked downloaded, its host chunk's stored offset is
            // also moved back.
            if (isDownloaded) {
                config.updateChunkOffset(targetChunk.getId(), targetChunk.getHostChunkIndex(), bytesBaseLine);
            }

            // The offset is reset both in memory and in config, so both agree on bytesBaseLine.
            targetChunk.setCurrentOffset(bytesBaseLine);
            config.updateSubChunkOffset(targetChunk.getId(), targetChunk.getChunkIndex(), targetChunk.getHostChunkIndex(), bytesBaseLine);
        } else if (chunk.isHostChunk()) {
            config.updateChunkOffset(chunk.getId(), chunk.getChunkIndex(), bytesBaseLine);
        }
    }

    private void closeConnection() {
        // Nulling the field makes the next attempt open a new connection.
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private boolean isStopped() {
        return paused || canceled;
    }

    public void pause() {
        // The flag is set before forwarding, so the loop's checks see it even when no
        // ChunkDownloader exists yet.
        paused = true;
        if (chunkDownloader != null) {
            chunkDownloader.pause();
        }
    }

    public void cancel() {
        // Same order as pause: the flag first, then the active ChunkDownloader.
        canceled = true;
        if (chunkDownloader != null) {
            chunkDownloader.cancel();
        }
    }

}
