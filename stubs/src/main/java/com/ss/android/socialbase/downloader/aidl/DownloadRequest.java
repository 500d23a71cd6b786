// Stand-in for the ByteDance downloader's download request (com.ss.android.socialbase.downloader.aidl.DownloadRequest):
// what a task was asked with; a request may also be an impls.UrlResolver.
package com.ss.android.socialbase.downloader.aidl;

public interface DownloadRequest {
}
