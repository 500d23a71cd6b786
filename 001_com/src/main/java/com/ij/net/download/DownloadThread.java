/*
 * Downloads one task's URL with an HTTP GET into a temp file on its own thread and reports the
 * outcome to a handler as integer message codes. run connects, accepts only a 200 response, and
 * fills in a missing file name and size from the response headers. It then copies the body in
 * buffer-sized chunks, updating the task's counters and sending speed samples. Code 3 means end of
 * stream, 2 means a stop seen through task.state, and 4 carries a caught exception; the finally
 * block disconnects and closes the streams either way.
 */
package com.ij.net.download;

import android.text.TextUtils;

import com.ij.f.d.download.config.DownloadConfig;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.download.util.DownloadUtils;
import com.ij.f.d.download.util.FileUtils;
import com.ij.f.d.download.model.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class is a thread for downloading the file.
 */
public final class DownloadThread extends Thread {

    private static final String LOG_TAG = "TAG";

    /**
     * This thread writes the task's fileName, fileSize, finishedBytes and finishedTimeMillis, but
     * only reads its state.
     */
    private DownloadTask task;
    private DownloadHandler handler;
    private DownloadConfig options;

    DownloadThread(final DownloadConfig options,
                   final DownloadTask task,
                   final DownloadHandler handler) {
        this.options = options;
        this.task = task;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // The constructor passes no Runnable to Thread, so this call has nothing to run.
        super.run();
        BufferedInputStream input = null;
        FileOutputStream fileOut = null;
        FileChannel fileChannel = null;
        HttpURLConnection connection = null;
        try {
            // Open connection.
            connection = DownloadUtils.openConnection(task.fileUrl, "GET", options.connectTimeoutMillis);
            try {
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                throw new DownloadException(10, "connection.connect()# java.io.IOException", e);
            }
            // Get response code.
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                throw new DownloadException(10, "connection.getResponseCode()# java.io.IOException", e);
            }
            // Only 200 passes; any other code, 206 Partial Content included, fails with code 13.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(13, "The connection response code is unexpected: " + responseCode);
            }
            // Set the file name of the task.
            if (TextUtils.isEmpty(task.fileName)) {
                String fileName = "";
                if (connection != null) {
                    String disposition = connection.getHeaderField("Content-Disposition");
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        // Example: for attachment; filename="report.pdf" the index is 12, so
                        // substring(21) yields "report.pdf", and the quote stripping below leaves
                        // report.pdf. A match at index 0 is skipped.
                        if (index > 0) {
                            // Take the value after "filename=" and drop any surrounding quotes.
                            String value = disposition.substring(index + 9).trim();
                            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                                value = value.substring(1, value.length() - 1);
                            }
                            // Keeps only the last segment, so a header value such as a/b.pdf
                            // becomes b.pdf; "." or ".." become empty and trigger the URL
                            // fallback.
                            fileName = lastPathSegment(value);
                        }
                    }
                    // Fall back to the last segment of the URL path.
                    if (fileName.length() == 0) {
                        URL url = connection.getURL();
                        String path = "";
                        if (url != null) {
                            path = url.getPath();
                        }
                        if (path.length() > 0) {
                            fileName = lastPathSegment(path);
                        }
                    }
                    // Reached when neither the header nor the URL path gave a usable name.
                    if (fileName.length() == 0) {
                        throw new DownloadException(1, "The file name cannot be null.");
                    }
                }
                task.setFileName(fileName);
            }
            // Get the file size if the size is not set.
            if (task.fileSize <= 0) {
                // Long.valueOf throws NumberFormatException when Content-Length is absent or not
                // numeric. The outer catch reports that as code 4, and a zero or negative value
                // fails just below.
                task.fileSize = Long.valueOf(connection.getHeaderField("Content-Length"));
                if (task.fileSize <= 0) {
                    throw new DownloadException(4, "The file size is not valid: " + task.fileSize);
                }
            }
            // Get an input stream from the connection.
            InputStream inputStream = DownloadUtils.getInputStream(connection);
            input = new BufferedInputStream(inputStream);

            // Replace any existing temp file.
            File tempFile = new File(task.savePath, task.tempFileName);
            // The temp file is deleted first, so each run writes from byte zero and never appends
            // to earlier data.
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    throw new DownloadException(4, "The file cannot be deleted: " + tempFile);
                }
            }
            // Open an output stream to the file.
            fileOut = DownloadUtils.openFileOutputStream(tempFile);
            fileChannel = fileOut.getChannel();
            long startTime = System.currentTimeMillis();
            long nextDuration = startTime;
            long nextLoaded = 0;
            byte buffer[] = new byte[options.bufferSize];
            while (true) {
                // Read from the input stream.
                int readSize = DownloadUtils.readInto(input, buffer);
                // The return skips the stopped message below, but the finally block still runs.
                if (readSize == -1) {
                    // End of stream: the download has finished.
                    handler.obtainMessage(3).sendToTarget();
                    return;
                }
                // Write to file with a buffer.
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, readSize);
                try {
                    fileChannel.write(byteBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new DownloadException(3, "FileChannel.write(ByteBuffer)# java.io.IOException", e);
                }
                // Update task data.
                task.finishedTimeMillis = System.currentTimeMillis() - startTime;
                task.finishedBytes += readSize;
                // Send update message.
                if ((System.currentTimeMillis() - nextDuration) > options.progressIntervalMillis) {
                    long speedMillis = System.currentTimeMillis() - nextDuration;
                    nextDuration = System.currentTimeMillis();
                    long speedBytes = task.finishedBytes - nextLoaded;
                    nextLoaded = task.finishedBytes;
                    handler.obtainMessage(100, new long[]{speedMillis, speedBytes}).sendToTarget();
                }
                // Check the cancel flag.
                if (task.state == DownloadState.STOPPED) {
                    break;
                }
            }
            // The download was stopped.
            handler.obtainMessage(2).sendToTarget();
        } catch (final Exception ex) {
            // The exception travels as the message object so the handler can inspect it.
            handler.obtainMessage(4, ex).sendToTarget();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            FileUtils.closeQuietly(input, input, fileOut, fileChannel);
        }
    }

    /**
     * File.getName returns the text after the last separator, so /a/b.zip gives b.zip. The result
     * "." or ".." becomes an empty string, which callers treat as no name.
     */
    private static String lastPathSegment(final String name) {
        String segment = new File(name).getName();
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }

}
