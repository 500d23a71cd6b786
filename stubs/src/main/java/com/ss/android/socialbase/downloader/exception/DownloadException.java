// Stand-in for the ByteDance downloader's exception (com.ss.android.socialbase.downloader.exception.DownloadException):
// an error code and a message or cause.
package com.ss.android.socialbase.downloader.exception;

public class DownloadException extends Exception {
    private final int errorCode;

    public DownloadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DownloadException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
