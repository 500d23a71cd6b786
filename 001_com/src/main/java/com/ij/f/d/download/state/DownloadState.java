package com.ij.f.d.download.state;

import java.util.HashMap;
import java.util.Map;

/**
 * Http Download Manager 下载状态:
 * <p>
 * 		NEW			新建
 * 		INITIALIZED	初始化完成
 * 		STARTED		下载中
 * 		STOPPED		下载被停止
 * 		SUCCEED		下载完成
 * 		FAILED		下载失败
 * 		UNKNOWN		下载未知
 */
public enum DownloadState {
    NEW,
    INITIALIZED,
    STARTED,
    STOPPED,
    SUCCEED,
    FAILED,
    UNKNOWN;

	private static final Map<String, DownloadState> stateByName;

    static {
        // Enum constants exist before this static block runs, so values() holds every state here.
        stateByName = new HashMap<>();
        for (DownloadState state : DownloadState.values()) {
            stateByName.put(state.toString(), state);
        }
    }

    /**
     * Any unmatched name, null included, maps to UNKNOWN instead of throwing.
     */
    private static DownloadState fromName(String name) {
        return stateByName.containsKey(name) ? stateByName.get(name) : UNKNOWN;
    }
}
