/*
 * Turns received-byte samples into a smoothed throughput, maps it to a NetworkLevel, and notifies
 * listeners only when a new level holds steady. addSample filters each sample, feeds it to
 * SpeedSmoother, and runs a small state machine. A level that differs from the committed one
 * becomes a candidate, and it is committed only after enough matching samples and a clear margin
 * past the current band. One shared instance is reached through getInstance.
 */
package com.ss.android.socialbase.downloader.speed;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 网速监测器，负责在流量采样时机过滤无效数据、网络等级的切换、通知订阅用户。
 */
public class SpeedMonitor {
    private static final String TAG = SpeedMonitor.class.getSimpleName();

    /**
     * 滑动算法平滑网速
     */
    private final SpeedSmoother smoother = new SpeedSmoother(0.05);
    /**
     * 该值为true时，代表发生了网络状态级别切换，但未鉴定切换是否稳定的阶段
     */
    private volatile boolean pendingSwitch = false;
    /**
     * The committed level that listeners were last told about; it starts as UNKNOWN.
     */
    private final AtomicReference<NetworkLevel> level = new AtomicReference<>(NetworkLevel.UNKNOWN);
    /**
     * The level waiting to be confirmed while pendingSwitch is true.
     */
    private AtomicReference<NetworkLevel> candidateLevel;

    private final ArrayList<SpeedListener> listeners = new ArrayList<SpeedListener>();
    /**
     * Counts samples seen while a switch is pending; it is reset to 1 when the candidate is
     * dropped or committed.
     */
    private int stableCount;

    /**
     * 网络等级变更监听
     */
    public interface SpeedListener {
        void onLevelChanged(NetworkLevel newLevel);
    }

    private static class InstanceHolder {
        public static final SpeedMonitor INSTANCE = new SpeedMonitor();
    }

    public static SpeedMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SpeedMonitor() {
    }

    /**
     * Listeners are kept in the order they were added; adding the same listener twice makes it get
     * called twice.
     */
    public synchronized void addListener(SpeedListener listener) {
        listeners.add(listener);
    }

    public synchronized void addSample(long bytes, long millis) {
        try {
            // bytes * 8 / millis is bits per millisecond, which equals kilobits per second: 250000
            // bytes in 1000 ms gives 2000.
            double speed = (double) bytes * 1.0 / millis * 8;
            // Samples with no elapsed time, or with a speed under 3, are ignored and do not touch
            // the average.
            if (millis == 0 || speed < 3) {
                return;
            }
            smoother.update(speed);
            NetworkLevel currentLevel = getCurrentLevel();
            if (pendingSwitch) {
                stableCount++;
                // A sample whose level differs from the candidate drops the pending switch, and
                // the next sample can start a new one.
                if (currentLevel != candidateLevel.get()) {
                    pendingSwitch = false;
                    stableCount = 1;
                }
                // stableCount must reach 5, and the average must be well past the current band,
                // before the candidate is committed and listeners are called.
                if (stableCount >= 5 && shouldSwitch()) {
                    pendingSwitch = false;
                    stableCount = 1;
                    level.set(candidateLevel.get());
                    notifyListeners();
                }
            } else if (level.get() != currentLevel) {
                pendingSwitch = true;
                candidateLevel = new AtomicReference<>(currentLevel);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * 是否应该切换网络等级
     *
     * @return 是否应该切换网络等级
     */
    private boolean shouldSwitch() {
        if (smoother == null) {
            return false;
        }
        try {
            NetworkLevel currentLevel = level.get();
            double min, max;
            // These are the band limits of the committed level in kbit/s, the same limits that
            // classify uses.
            switch (currentLevel) {
                case POOR:
                    min = 0;
                    max = 150;
                    break;
                case MODERATE:
                    min = 150;
                    max = 550;
                    break;
                case GOOD:
                    min = 550;
                    max = 2000;
                    break;
                case EXCELLENT:
                    min = 2000;
                    max = Float.MAX_VALUE;
                    break;
                default:
                    // 当前网络等级UNKNOWN时
                    return true;
            }
            double speed = smoother.getAverage();
            // With MODERATE (150 to 550), the level changes only when the average rises above
            // 687.5 or falls below 120. POOR can never move down because its minimum is 0, and
            // UNKNOWN always switches.
            if (speed > max) {
                if (speed > max * 1.25) {
                    return true;
                }
            } else if (speed < min * 0.8) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public synchronized NetworkLevel getCurrentLevel() {
        if (smoother == null) {
            return NetworkLevel.UNKNOWN;
        }
        try {
            return classify(smoother.getAverage());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return NetworkLevel.UNKNOWN;

    }

    /**
     * average starts at -1, so before any sample this returns UNKNOWN.
     */
    private NetworkLevel classify(double speed) {
        if (speed < 0) {
            return NetworkLevel.UNKNOWN;
        } else if (speed < 150) {
            return NetworkLevel.POOR;
        } else if (speed < 550) {
            return NetworkLevel.MODERATE;
        } else if (speed < 2000) {
            return NetworkLevel.GOOD;
        } else {
            return NetworkLevel.EXCELLENT;
        }
    }

    /**
     * Runs inside the synchronized addSample, so listeners are called on the thread that called
     * addSample while this lock is held; a listener that throws stops the rest from being called.
     */
    private void notifyListeners() {
        try {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onLevelChanged(level.get());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
