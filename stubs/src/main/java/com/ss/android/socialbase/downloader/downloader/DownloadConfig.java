// Stand-in for the ByteDance downloader's chunk-offset store (com.ss.android.socialbase.downloader.downloader.DownloadConfig):
// keeps each chunk's saved offset, as its database would.
package com.ss.android.socialbase.downloader.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadConfig {
    private final Map<String, Long> offsets = new ConcurrentHashMap<String, Long>();

    public void updateChunkOffset(int id, int chunkIndex, long offset) {
        offsets.put(id + "_" + chunkIndex, offset);
    }

    public void updateSubChunkOffset(int id, int chunkIndex, int hostChunkIndex, long offset) {
        offsets.put(id + "_" + hostChunkIndex + "_" + chunkIndex, offset);
    }
}
