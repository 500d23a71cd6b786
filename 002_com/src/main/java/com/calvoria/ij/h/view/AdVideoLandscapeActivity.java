package com.calvoria.ij.h.view;

/**
 * 原生视频激励广告播放页(横屏)，屏幕方向在 AndroidManifest.xml 中声明
 */
public class AdVideoLandscapeActivity extends AdVideoActivity {
}
