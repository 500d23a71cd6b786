/*
 * Wraps the separate I/O steps of an HTTP download so that each checked IOException becomes a
 * DownloadException. Its errorCode names the failing step: 10 for opening the connection or its
 * response stream, 3 for creating the output file, and 11 for reading a chunk.
 */
package com.ij.f.d.download.util;

import com.ij.f.d.download.exception.DownloadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadUtils {

    public static HttpURLConnection openConnection(String fileUrl, String method, int timeoutMillis) throws DownloadException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setRequestMethod(method);
            // One timeout value bounds both the connect phase and each read.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https hop comes back as a 3xx response.
            connection.setInstanceFollowRedirects(true);
            return connection;
        } catch (IOException e) {
            throw new DownloadException(10, "openConnection()# " + fileUrl, e);
        }
    }

    public static InputStream getResponseStream(HttpURLConnection connection) throws DownloadException {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw new DownloadException(10, "connection.getInputStream()# java.io.IOException", e);
        }
    }

    public static FileOutputStream openFileOutputStream(File file) throws DownloadException {
        try {
            // FileOutputStream truncates an existing file, so any earlier partial content is
            // discarded.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new DownloadException(3, "new FileOutputStream(File)# " + file, e);
        }
    }

    public static int readChunk(InputStream input, byte[] buffer) throws DownloadException {
        try {
            // Returns the number of bytes read, or -1 at end of stream, as InputStream.read does.
            return input.read(buffer);
        } catch (IOException e) {
            throw new DownloadException(11, "InputStream.read(byte[])# java.io.IOException", e);
        }
    }
}
