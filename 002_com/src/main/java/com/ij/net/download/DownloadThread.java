/*
 * Downloads one task's file over an HTTP GET into a temp file under the task's save path, on its
 * own thread, and reports progress, stop, completion or failure as handler messages. run checks
 * for a 200 response and fills in a missing file name and size from the response headers. It then
 * deletes any old temp file and copies chunks through a FileChannel, updating the task's finished
 * bytes and elapsed time. The task's state is read on each loop, so another thread setting it to
 * STOPPED ends the download.
 */
package com.ij.net.download;

import android.text.TextUtils;

import com.ij.f.d.download.config.DownloadConfig;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.model.DownloadTask;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.download.util.DownloadUtils;
import com.ij.f.d.download.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 *
 * 下载线程
 */
public final class DownloadThread extends Thread {

  private static final String LOG_TAG = "TAG";

  /**
   * 下载参数配置
   */
  private DownloadConfig options;

  /**
   * 下载任务
   */
  private DownloadTask task;

  /**
   * 事件处理器
   */
  private DownloadHandler handler;

  /**
   * The thread writes back into task (fileName, fileSize, finishedBytes, finishedTimeMillis), so
   * callers see live progress through the same object.
   */
  DownloadThread(DownloadConfig options, DownloadTask task, DownloadHandler handler) {
    this.options = options;
    this.task = task;
    this.handler = handler;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public final void run() {
    super.run();

    HttpURLConnection connection = null;

    BufferedInputStream input = null;
    FileOutputStream output = null;
    FileChannel fc = null;
    try {

      connection = DownloadUtils.openConnection(task.fileUrl, "GET", options.connectTimeoutMillis);
      try {

        connection.connect();
      } catch (IOException e) {

        e.printStackTrace();
        // Connection failures become DownloadException code 10; the outer catch turns every
        // exception into message 4 carrying it.
        throw new DownloadException(10,
                "connection.connect()# java.io.IOException", e);
      }

      int responseCode = -1;
      try {

        responseCode = connection.getResponseCode();
      } catch (IOException e) {

        e.printStackTrace();
        throw new DownloadException(10,
                "connection.getResponseCode()# java.io.IOException", e);
      }
      // Only 200 is accepted; any other code, including 206, fails with code 13, so a download
      // cannot continue from an offset.
      if (responseCode != HttpURLConnection.HTTP_OK) {

        throw new DownloadException(13,
                "The connection response code is unexpected: " + responseCode);
      }

      if (TextUtils.isEmpty(task.fileName)) {

        task.setFileName(getFileName(connection));
      }
      // Content-Length is used only when the task has no positive size; a header value of 0 or
      // less fails with code 4.
      if (task.fileSize <= 0) {

        task.fileSize = Long.valueOf(connection.getHeaderField("Content-Length"));
        if (task.fileSize <= 0) {

          throw new DownloadException(4,
                  "The file size is not valid: " + task.fileSize);
        }
      }

      // 获取连接输入流
      input = new BufferedInputStream(DownloadUtils.getResponseStream(connection));

      // 创建文件输出流
      File tempFile = new File(task.savePath, task.tempFileName);
      // Removing an existing temp file means each run writes the file from byte 0 rather than
      // appending.
      if (tempFile.exists()) {

        boolean deleted = tempFile.delete();
        if (!deleted) {

          throw new DownloadException(4,
                  "The file cannot be deleted: " + tempFile);
        }
      }
      output = DownloadUtils.openFileOutputStream(tempFile);
      fc = output.getChannel();

      byte[] buffer = new byte[options.bufferSize];
      int count;
      long intervalBytes;
      long time = 0, start = 0, last = start;
      long written = 0, intervalMillis = written;
      start = System.currentTimeMillis();
      last = start;
      while (true) {

        count = DownloadUtils.readChunk(input, buffer);
        if (count == -1) {

          break;
        }

        // 1.写入文件内容
        try {

          fc.write(ByteBuffer.wrap(buffer, 0, count));
        } catch (IOException e) {

          e.printStackTrace();
          throw new DownloadException(3,
                  "FileChannel.write(ByteBuffer)# java.io.IOException", e);
        }

        // 2.更新下载任务状态
        time = System.currentTimeMillis();
        task.finishedTimeMillis = time - start;
        task.finishedBytes += count;

        // 3.下载回调
        if (System.currentTimeMillis() - last > options.progressIntervalMillis) {

          intervalMillis = System.currentTimeMillis() - last;
          last = System.currentTimeMillis();
          intervalBytes = task.finishedBytes - written;
          written = task.finishedBytes;
          handler.obtainMessage(100, new long[] {intervalMillis, intervalBytes})
                  .sendToTarget();
        }

        // 4.判断是否取消
        if (DownloadState.STOPPED == task.state) {

          handler.obtainMessage(2).sendToTarget();
          return;
        }
      }

      // 下载完成
      handler.obtainMessage(3).sendToTarget();
    } catch (Exception e) {

      // 异常处理
      handler.obtainMessage(4, e).sendToTarget();
    } finally {

      // 释放HttpURLConnection
      if (connection != null) {

        // The finally block also runs after the early return on stop, so resources are released on
        // every path.
        connection.disconnect();
      }

      // 释放输入流,输出流,FileChannel
      FileUtils.closeQuietly(input, input, output, fc);
    }
  }

  /**
   * <code>
   *
   * 获取文件名称
   * (1)Content-Disposition->filename->xx.xx
   * (2)Url->path->/xx/xx.xx
   * </code>
   */
  private String getFileName(HttpURLConnection connection) throws DownloadException {

    // With a null connection no check is made and the empty string is returned.
    String fileName = "";

    if (connection != null) {

      String contentDisposition = connection.getHeaderField("Content-Disposition");
      if (contentDisposition != null) {

        int index = contentDisposition.indexOf("filename=");
        // Requires text before "filename=". For example, in attachment; filename="a.txt" the index
        // is 12, skipping 9 characters gives "a.txt" with its quotes, and the quotes are stripped
        // to leave a.txt.
        if (index > 0) {

          String value = contentDisposition.substring(index + 9).trim();
          if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            value = end > 0 ? value.substring(1, end) : value.substring(1);
          } else {
            int end = value.indexOf(';');
            if (end >= 0) {
              value = value.substring(0, end);
            }
          }
          // baseName drops any directory part, so a header value of ../x/a.txt yields a.txt.
          fileName = baseName(value.trim());
        }
      }

      if (fileName.length() == 0) {

        // URL fallback takes the last path segment, so /files/app.apk gives app.apk. A path of
        // only / gives an empty name and then code 1.
        URL url = connection.getURL();
        String path = "";
        if (url != null) {

          path = url.getPath();
        }
        if (path.length() > 0) {

          fileName = baseName(path);
        }
      }

      if (fileName.length() == 0) {

        throw new DownloadException(1, "The file name cannot be null.");
      }
    }
    return fileName;
  }

  /**
   * 取路径中的最后一段作为文件名, "." 与 ".." 视为空
   */
  private static String baseName(String name) {
    // Backslashes are converted first so Windows-style separators are split as well. Rejecting .
    // and .. keeps the result from naming the current or parent directory.
    String base = new File(name.replace('\\', '/')).getName();
    if (".".equals(base) || "..".equals(base)) {
      return "";
    }
    return base;
  }
}
