/*
 * Marks each list entry as either ordinary data or an advertisement.
 */
package com.calvoria.ij.h.util;

/**
 * 列表条目类型：普通数据 / 广告
 */
public enum ListContentType {
    TYPE_DATA,
    TYPE_AD
}
