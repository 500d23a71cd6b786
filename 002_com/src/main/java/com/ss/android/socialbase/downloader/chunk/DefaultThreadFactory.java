/*
 * Names threads name-1, name-2 and so on from an atomic counter, so threads made concurrently
 * still get distinct numbers, and sets the daemon flag as configured.
 */
package com.ss.android.socialbase.downloader.chunk;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池的线程工厂：线程名为 name-序号，可设为守护线程
 */
class DefaultThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    DefaultThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
