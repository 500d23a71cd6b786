/*
 * Screen edge for a banner; BannerManger maps the strings TOP and BOTTOM onto it with valueOf.
 */
package com.calvoria.ij.h;

/**
 * banner在屏幕上的位置
 */
public enum BannerPosition {
    TOP,
    BOTTOM
}
