/*
 * Downloads one task's chunks in parallel. run() starts up to threadCount ChunkRunnable threads,
 * each with one chunk, and the runnables pull further chunks through getNextChunk until the list
 * runs out or running turns false. The chunk cursor, the retry counter and the runnables list are
 * guarded by this object's lock. running is volatile, so a pause or cancel from another thread is
 * seen at once. prepareForSubmit must run before each run(): running starts false, and without it
 * run() launches nothing.
 */
package com.ss.android.socialbase.downloader.chunk;

import com.ss.android.socialbase.downloader.exception.ChunkAction;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.logger.DownloadLogger;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTaskHolder;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个下载任务的分片调度：开 threadCount 个 ChunkRunnable 并行下载，
 * 先下完的 ChunkRunnable 继续领取还没开始的分片。
 */
public class ChunkTask implements Runnable, ChunkCallback {

    private static final String TAG = ChunkTask.class.getSimpleName();

    /**
     * 整个任务最多重试的次数
     */
    private static final int MAX_RETRY = 3;

    private final DownloadTaskHolder taskHolder;
    private final List<DownloadChunk> chunks;
    private final int threadCount;
    private final List<ChunkRunnable> runnables = new ArrayList<ChunkRunnable>();

    private int nextChunk;
    private int retryCount;
    private volatile boolean running;

    public ChunkTask(DownloadTaskHolder taskHolder, List<DownloadChunk> chunks, int threadCount) {
        this.taskHolder = taskHolder;
        this.chunks = chunks;
        this.threadCount = threadCount;
    }

    public int getDownloadId() {
        return taskHolder.getDownloadInfo().getId();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 提交前重置状态
     */
    public void prepareForSubmit() {
        running = true;
        nextChunk = 0;
        retryCount = 0;
        taskHolder.getDownloadInfo().setFailedException(null);
    }

    @Override
    public void run() {
        DownloadInfo info = taskHolder.getDownloadInfo();
        File dir = new File(info.getSavePath());
        // If the directory can't be made, onFatalError cancels the task and sets running to false.
        // The loop below then starts no threads and run() simply returns.
        if (!dir.exists() && !dir.mkdirs()) {
            onFatalError(new DownloadException(DownloadUtils.ERROR_UNKNOWN, "can't create " + dir));
        }
        List<Thread> threads = new ArrayList<Thread>();
        synchronized (this) {
            // Example: threadCount 3 and 5 chunks start threads on chunks 0, 1 and 2. That leaves
            // nextChunk at 3, so getNextChunk hands out chunks 3 and 4 to whichever runnables
            // finish first.
            while (running && threads.size() < threadCount && nextChunk < chunks.size()) {
                ChunkRunnable runnable = new ChunkRunnable(chunks.get(nextChunk++), taskHolder, this);
                runnables.add(runnable);
                threads.add(new Thread(runnable, "ChunkRunnable-" + getDownloadId() + "-" + threads.size()));
            }
        }
        for (Thread thread : threads) {
            thread.start();
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            pause();
        }
        running = false;
    }

    public synchronized void pause() {
        running = false;
        for (ChunkRunnable runnable : runnables) {
            runnable.pause();
        }
    }

    public synchronized void cancel() {
        running = false;
        for (ChunkRunnable runnable : runnables) {
            runnable.cancel();
        }
    }

    @Override
    public boolean hasEnoughSpace(long length) {
        return new File(taskHolder.getDownloadInfo().getSavePath()).getUsableSpace() >= length;
    }

    @Override
    public synchronized boolean shouldRetry(DownloadException ex) {
        // Retries stop when the task is no longer running or the error code is 1002. They also
        // stop after three retries, because retryCount is shared by all chunks of the task, not
        // kept per chunk.
        return running && ex.getErrorCode() != 1002 && retryCount < MAX_RETRY;
    }

    @Override
    public synchronized ChunkAction onRetryDecision(DownloadException ex, long redoBytes) {
        // The count rises here rather than in shouldRetry, so only retries actually taken use up
        // the budget. If the task stopped in between, the runnable is told to return.
        retryCount++;
        DownloadLogger.debug(TAG, "retry " + retryCount + " redoBytes:" + redoBytes + " " + ex);
        return running ? ChunkAction.CONTINUE : ChunkAction.RETURN;
    }

    @Override
    public void onFatalError(DownloadException ex) {
        DownloadLogger.debug(TAG, "fatal error: " + ex);
        taskHolder.getDownloadInfo().setFailedException(ex);
        cancel();
    }

    @Override
    public synchronized void onChunkFinished(ChunkRunnable downloader) {
        DownloadLogger.debug(TAG, "chunkRunnable " + downloader.getChunkIndex() + " finished");
    }

    @Override
    public synchronized DownloadChunk getNextChunk(int index) {
        // null tells the runnable there is nothing left: either every chunk has been handed out or
        // the task was paused or cancelled.
        if (!running || nextChunk >= chunks.size()) {
            return null;
        }
        return chunks.get(nextChunk++);
    }
}
