/*
 * Streams one file as an OkHttp request body while reporting upload progress summed over a batch
 * of files. A ProgressData passed in by the caller holds the batch's total byte size and a running
 * byte count. Only a body whose writeTo has already completed fileCount - 1 times adds its chunks
 * to that count and reports to the listener. Reports are throttled to one per 500 ms, unless the
 * running count has reached the total.
 */
package com.cymevia.securecomm.api.retrofit.net;

import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.ui.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressMultiRequestBody extends RequestBody {

  private FileManager.MultipartProgressListener listener;
  private MediaType contentType;
  private File file;
  private ProgressData progressData;

  /**
   * Static, so one 500 ms throttle window is shared by every instance of this class.
   */
  private static long lastUpdateTime = 0;
  /**
   * Counts the completed writeTo calls on this instance; this count decides whether the current
   * call reports progress.
   */
  private int count = 0;

  public ProgressMultiRequestBody(MediaType contentType, File file,
                                  FileManager.MultipartProgressListener listener, ProgressData progressData) {
    this.listener = listener;
    this.contentType = contentType;
    this.file = file;
    this.progressData = progressData;
  }

  @Override
  public MediaType contentType() {
    return contentType;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    byte[] buffer = new byte[1024];
    FileInputStream in = new FileInputStream(file);
    Log.i("ProgressRequestBody", "Upload count:" + count);
    try {
      int read;
      while ((read = in.read(buffer)) != -1) {
        sink.write(buffer, 0, read);
        // When this call is not reporting, uploadedSize stays 0. That value is below any positive
        // total, so the throttle check alone decides whether the chunk skips ahead, and the
        // running count is left unchanged.
        boolean reporting = listener != null && count == progressData.fileCount - 1;
        float uploadedSize = reporting ? progressData.increaseAndGetCurrentSize(read) : 0;
        // A chunk is skipped only if both hold: less than 500 ms has passed since the last update,
        // and the running count is still below the total. Either 500 ms elapsing or reaching the
        // total lets it through.
        if (lastUpdateTime + 500 > System.currentTimeMillis()
            && uploadedSize < progressData.getTotalSize()) {
          continue;
        }
        lastUpdateTime = System.currentTimeMillis();
        if (reporting) {
          // Example: with a total of 2048 and a running count of 1024, this gives 1024 / 2048 *
          // 100 = 50.
          int progress = (int) (uploadedSize / progressData.getTotalSize() * 100);
          listener.transferred((long) uploadedSize, progress);
        }
      }
    } finally {
      in.close();
    }
    // Incremented only after the whole file has been written; an exception thrown from the loop
    // skips it.
    count++;
  }

  public static class ProgressData {
    public float totalSize = 0;
    public float currentSize = 0;
    public int fileCount;

    public ProgressData(long totalSize, int fileCount) {
      this.totalSize = totalSize;
      this.fileCount = fileCount;
    }

    public float getTotalSize() {
      return totalSize;
    }

    /**
     * Adds one chunk's byte count and returns the new running total as a float.
     */
    public float increaseAndGetCurrentSize(long currentSize) {
      this.currentSize += currentSize;
      return this.currentSize;
    }
  }
}
