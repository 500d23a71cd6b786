/*
 * Playback callbacks for a native video paster ad: start, stop, completion and error.
 */
package com.calvoria.ij.h;

/**
 * 原生视频贴片广告播放回调
 */
public interface ADNativeMediaPasterListener {
    void onPlayStart();

    void onPlayStop();

    void onPlayComplete();

    void onPlayError(ADError error);
}
