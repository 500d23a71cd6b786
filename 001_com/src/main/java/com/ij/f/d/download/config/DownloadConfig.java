package com.ij.f.d.download.config;

/**
 * 小建议：1MB == 1048576B
 */
public final class DownloadConfig {
    public static final int BYTES_PER_KB = 1024; // 1Kb
    public static final int BYTES_PER_MB = 1024 * 1024; // 1M
    /**
     * The product is computed as int (1073741824, below Integer.MAX_VALUE) and then widened, so
     * any larger factor overflows first.
     */
    public static final long BYTES_PER_GB = 1024 * 1024 * 1024; // 1G

    /**
     * Creation   时      等待  超时时间
     */
    public int connectTimeoutMillis = 10 * 1000;

    /**
     * Downloading 缓冲区大小
     */
    public int bufferSize = 16 * BYTES_PER_KB;

    /**
     * Downloading 更新下载进度的时间间隔
     */
    public int progressIntervalMillis = 1000;
}
