package com.ss.android.socialbase.downloader.speed;

/**
 * 网络等级(按平滑后的网速 kbps 划分, 见 SpeedMonitor)
 */
public enum NetworkLevel {
    UNKNOWN,
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT
}
