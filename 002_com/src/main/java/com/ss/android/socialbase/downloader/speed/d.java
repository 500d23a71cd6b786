/*
 * Opens an HTTP request for a download id, URL and header list, and returns the response as a c.
 */
package com.ss.android.socialbase.downloader.speed;

import com.ss.android.socialbase.downloader.f.e;

import java.io.IOException;
import java.util.List;

/**
 * 下载模块的网络请求服务
 */
public interface d {
    c a(int id, String url, List<e> headers) throws IOException;
}
