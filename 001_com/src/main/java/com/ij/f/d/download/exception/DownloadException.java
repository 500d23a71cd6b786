package com.ij.f.d.download.exception;

/**
 * 下载异常, errorCode 区分出错环节:
 * <p>
 * 		1	文件名无效
 * 		3	文件写入失败
 * 		4	文件大小无效 / 临时文件无法删除
 * 		10	网络连接失败
 * 		11	网络读取失败
 * 		13	响应码异常
 */
public class DownloadException extends Exception {
    public final int errorCode;

    public DownloadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DownloadException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
