/*
 * Measures download speed by reading the device's received-byte counter once a second and passing
 * each change, with its elapsed time, to SpeedMonitor. startSampling and stopSampling are
 * reference-counted, so the one-second loop on a dedicated HandlerThread starts with the first
 * caller and stops when the last one leaves. The first reading after a start only records a
 * baseline, because lastRxBytes is -1 until then.
 */
package com.ss.android.socialbase.downloader.speed;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.logger.DownloadLogger;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用系统提供的流量统计接口，定时采样RX流量，来计算网速。
 */
public class TrafficSampler {

    private static final String TAG = TrafficSampler.class.getSimpleName();

    private final SamplingHandler handler;

    private final SpeedMonitor monitor = SpeedMonitor.getInstance();

    /**
     * The number of startSampling calls not yet matched by stopSampling.
     */
    private final AtomicInteger samplingCount = new AtomicInteger();

    private long lastSampleTime;

    /**
     * -1 means there is no baseline yet, so the next sample only stores a reading.
     */
    private static long lastRxBytes = -1;

    private static volatile TrafficSampler instance = null;

    public static TrafficSampler getInstance() {
        if (instance == null) {
            synchronized (TrafficSampler.class) {
                if (instance == null) {
                    instance = new TrafficSampler();
                }
            }
        }
        return instance;
    }

    private TrafficSampler() {
        // The periodic samples run on this thread's looper.
        HandlerThread thread = new HandlerThread("ParseThread");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new SamplingHandler(looper);
    }

    public void startSampling() {
        try {
            // Only the change from 0 to 1 starts the loop; later calls just raise the count.
            if (samplingCount.getAndIncrement() == 0) {
                if (DownloadLogger.isDebugEnabled()) {
                    DownloadLogger.debug(TAG, "startSampling");
                }
                handler.start();
                lastSampleTime = SystemClock.elapsedRealtime();
            }
        } catch (Throwable ignore) {}
    }

    public void stopSampling() {
        try {
            // Only the count reaching 0 stops the loop and takes a last reading.
            if (samplingCount.decrementAndGet() == 0) {
                if (DownloadLogger.isDebugEnabled()) {
                    DownloadLogger.debug(TAG, "stopSampling");
                }
                handler.stop();
                reset();
            }
        } catch (Throwable ignore) {}
    }

    public static long getWifiRxBytes() {
        // Wi-Fi traffic is taken as all received bytes minus mobile received bytes.
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
    }

    protected void sample() {
        try {
            long rxBytes;
            if (DownloadUtils.isWifi(Downloader.getAppContext())) {
                rxBytes =  getWifiRxBytes();
            } else {
                rxBytes = TrafficStats.getMobileRxBytes();
            }
            // Example: readings of 5000000 and then 5250000 one second apart give a delta of
            // 250000 bytes over 1000 ms.
            long delta = rxBytes - lastRxBytes;
            if (lastRxBytes >= 0) {
                // Reading the clock, reporting the span and moving lastSampleTime forward happen
                // together under this object's lock, so each span is reported once.
                synchronized (this) {
                    final long currentTime = SystemClock.elapsedRealtime();
                    monitor.addSample(delta, currentTime - lastSampleTime);
                    lastSampleTime = currentTime;
                }
            }
            lastRxBytes = rxBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reset() {
        // Takes one final reading before clearing the baseline, so the span since the last tick is
        // still reported.
        sample();
        lastRxBytes = -1;
    }

    private class SamplingHandler extends Handler {

        private static final int SAMPLING_INTERVAL_MILLIS = 1000;
        private static final int MSG_SAMPLE = 1;

        public SamplingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAMPLE:
                    sample();
                    // Each handled message schedules the next one 1000 ms later, so removing
                    // pending messages in stop ends the loop.
                    sendEmptyMessageDelayed(MSG_SAMPLE, SAMPLING_INTERVAL_MILLIS);
                    break;
            }
        }

        public void start() {
            sendEmptyMessage(MSG_SAMPLE);
        }

        public void stop() {
            removeMessages(MSG_SAMPLE);
        }
    }
}
