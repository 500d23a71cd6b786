/*
 * Tracks chunk tasks by download id and runs each one on the executor service from
 * Downloader.getChunkExecutorService() when one is set, and otherwise on a shared fixed-size pool
 * built here. The id map lets pauseTask and cancelTask find a task, stop it and pull it from the
 * executor queue. Entries whose task is no longer running are pruned on every 501st submit and
 * before each pause, cancel or id listing. Changes to the map happen under this object's lock.
 */
package com.ss.android.socialbase.downloader.chunk;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.Downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChunkExecutor {

    private SparseArray<ChunkTask> tasks;

    private static ThreadPoolExecutor executor;

    private int submitCount = 0;

    public ChunkExecutor(int threads) {
        tasks = new SparseArray<ChunkTask>();
        // Core and maximum size are both threads, so the pool never grows past that. Waiting tasks
        // go into a queue of at most 128, and allowCoreThreadTimeOut lets even core threads end
        // after 60 idle seconds. Each new ChunkExecutor replaces the static pool.
        executor = new ThreadPoolExecutor(threads, threads,
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
                new DefaultThreadFactory("DownloadThreadPool-cpu-fixed", true));
        executor.allowCoreThreadTimeOut(true);
    }

    public void submit(ChunkTask task) {
        task.prepareForSubmit();
        synchronized (this) {
            // A task whose id is already in the map replaces the earlier entry.
            tasks.put(task.getDownloadId(), task);
        }
        try {
            ExecutorService executorService = Downloader.getChunkExecutorService();
            if(executorService != null){
                executorService.execute(task);
            } else {
                executor.execute(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        // 每提交一定次数后清理一次不再运行的任务
        if (submitCount >= 500) {
            removeInactive();
            submitCount = 0;
        } else {
            submitCount++;
        }
    }

    /**
     * 清理不再运行的任务
     */
    private synchronized void removeInactive() {
        // Builds a fresh map holding only tasks whose isRunning() is true and swaps it in, so
        // finished or stopped tasks can no longer be reached by id.
        SparseArray<ChunkTask> newTasks = new SparseArray<ChunkTask>();
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            int key = tasks.keyAt(i);
            ChunkTask task = tasks.get(key);
            if (task.isRunning()) {
                newTasks.put(key, task);
            }
        }
        tasks = newTasks;
    }

    /**
     * Returns false when the map is empty or has no entry for id; otherwise the task answers for
     * itself.
     */
    public boolean isRunning(int id) {
        if(tasks == null || tasks.size() <= 0) {
            return false;
        }

        ChunkTask task = tasks.get(id);
        if (task != null) {
            return task.isRunning();
        }
        return false;
    }

    public void pauseTask(int id) {
        // Pruning runs first, so a task that already stopped running is not found, and only the
        // remove call runs.
        removeInactive();
        synchronized (this) {
            ChunkTask task = tasks.get(id);
            if (task != null) {
                task.pause();
                removeFromExecutor(task);
            }
            tasks.remove(id);
        }
    }

    public void cancelTask(int id) {
        removeInactive();
        synchronized (this) {
            ChunkTask task = tasks.get(id);
            if (task != null) {
                task.cancel();
                removeFromExecutor(task);
            }
            tasks.remove(id);
        }
    }

    /**
     * Only a ThreadPoolExecutor can drop a queued task, so an outside service of another type is
     * left alone. remove has no effect on a task that is already running, which is why pause or
     * cancel is called on the task first.
     */
    private void removeFromExecutor(ChunkTask task) {
        try {
            ExecutorService executorService = Downloader.getChunkExecutorService();
            if(executorService != null) {
                if(executorService instanceof ThreadPoolExecutor) {
                    ((ThreadPoolExecutor) executorService).remove(task);
                }
            } else {
                executor.remove(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ids of tasks still running when this prune ran, in the map's ascending key
     * order.
     */
    public synchronized List<Integer> getTaskIds() {
        removeInactive();

        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < tasks.size(); i++) {
            int key = tasks.keyAt(i);
            ChunkTask task = tasks.get(key);
            if (task != null) {
                result.add(task.getDownloadId());
            }
        }

        return result;
    }

}
