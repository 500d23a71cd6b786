// Stand-in for the ByteDance downloader's retry decision (com.ss.android.socialbase.downloader.exception.ChunkAction).
package com.ss.android.socialbase.downloader.exception;

public enum ChunkAction {
    CONTINUE,
    RETURN
}
