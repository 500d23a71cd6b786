/*
 * Contract for self-rendered native ad views. It sets text, title, logo and images, binds a native
 * video ad to a media view, and stops or resumes its playback.
 */
package com.calvoria.ij.h.view;

import android.graphics.Bitmap;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * 自渲染广告视图，由 AdNative* 视图实现
 */
public interface IAdNativeCustom {

    void setText(String text);

    void setTitle(String title);

    void setLogoImage(String url);

    void setLogoImage(Bitmap bitmap);

    void setBigImage(String url);

    void setImages(List<String> images);

    void setMediaImage(String url);

    void bindMediaView(NativeMediaADData adData, boolean autoPlay, boolean volumeOn, boolean useDefaultController);

    void playStop();

    void playResume();
}
