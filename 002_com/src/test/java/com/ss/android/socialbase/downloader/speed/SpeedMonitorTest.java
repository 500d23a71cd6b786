package com.ss.android.socialbase.downloader.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpeedMonitorTest {
    // SpeedMonitor and TrafficSampler are process-wide singletons: each test drives the level from wherever it is

    private final SpeedMonitor monitor = SpeedMonitor.getInstance();

    /** n one-second samples at kbps (bytes * 8 / ms = kbit/s) */
    private void feed(int n, long kbps) {
        for (int i = 0; i < n; i++) {
            // 100 kbps gives 100 × 1000 / 8 = 12,500 bytes over 1000 ms.
            monitor.addSample(kbps * 1000 / 8, 1000);
        }
    }

    @Test
    public void theLevelFollowsTheTrafficSampledEachSecond() {
        List<NetworkLevel> changes = new CopyOnWriteArrayList<>();
        monitor.addListener(changes::add);
        TrafficSampler sampler = TrafficSampler.getInstance();
        sampler.startSampling();
        // The sampler's looper is found by its thread name, "ParseThread".
        Looper parse = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ParseThread".equals(looper.getThread().getName())) {
                parse = looper;
            }
        }
        // Runs the first sample that startSampling posted.
        shadowOf(parse).idle();
        long rx = 1_000_000;
        for (int i = 0; i < 80; i++) {
            // 625,000 bytes per second is 5,000 kbps.
            rx += 5_000_000 / 8; // 5 Mbit in each second, on whichever network is active
            // The int casts hold: 1,000,000 + 80 × 625,000 = 51,000,000, doubled to 102,000,000.
            ShadowTrafficStats.setMobileRxBytes((int) rx);
            ShadowTrafficStats.setTotalRxBytes((int) (2 * rx));
            shadowOf(parse).idleFor(Duration.ofSeconds(1));
        }
        sampler.stopSampling();

        assertEquals(NetworkLevel.EXCELLENT, monitor.getCurrentLevel());
        assertEquals(NetworkLevel.EXCELLENT, changes.get(changes.size() - 1));
    }

    @Test
    public void aNewLevelIsTakenOnlyWhenItHoldsAndClearsTheMargin() {
        List<NetworkLevel> changes = new CopyOnWriteArrayList<>();
        monitor.addListener(changes::add);
        feed(200, 100);
        assertEquals(NetworkLevel.POOR, monitor.getCurrentLevel());
        assertEquals(NetworkLevel.POOR, changes.get(changes.size() - 1));

        // a short burst does not switch
        changes.clear();
        feed(2, 100_000);
        feed(50, 100);
        assertTrue(changes.isEmpty());

        // just over POOR's top (150) but under its 25% margin: the smoothed level says MODERATE, the taken one stays
        feed(200, 170);
        assertEquals(NetworkLevel.MODERATE, monitor.getCurrentLevel());
        assertTrue(changes.isEmpty());

        // 400 clears MODERATE's threshold plus its margin.
        feed(200, 400);
        assertEquals(NetworkLevel.MODERATE, changes.get(changes.size() - 1));

        // samples under 3 kbps are noise and dropped
        feed(100, 2);
        assertEquals(NetworkLevel.MODERATE, monitor.getCurrentLevel());
    }
}
