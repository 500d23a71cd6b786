package com.ss.android.socialbase.downloader.speed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 下载模块的一次http响应
 */
public interface c {
    /**
     * 响应体
     */
    InputStream a();

    /**
     * 响应头
     */
    String a(String name);

    /**
     * 响应码
     */
    int b() throws IOException;

    /**
     * 读完响应
     */
    void c();

    /**
     * 断开连接
     */
    void d();
}
