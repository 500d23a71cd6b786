// Stand-in for the ByteDance downloader's url resolver (com.ss.android.socialbase.downloader.impls.UrlResolver).
package com.ss.android.socialbase.downloader.impls;

public interface UrlResolver {
    String resolve(String url, boolean retry);
}
