/*
 * Streams a single file as an OkHttp request body and reports bytes sent and percent done to an
 * optional listener. Progress is measured against file.length(). Reports are limited to one per
 * 200 ms through a static timestamp shared by all instances. A chunk that brings progress to 100
 * percent is always logged and reported.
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

public class ProgressRequestBody extends RequestBody {

  private FileManager.MultipartProgressListener listener;
  private MediaType contentType;
  private File file;

  private static long lastupdateTime = 0;
  private int count=0;

  public ProgressRequestBody(MediaType contentType, File file,
                             FileManager.MultipartProgressListener listener) {
    this.listener = listener;
    this.contentType = contentType;
    this.file = file;
  }

  @Override
  public MediaType contentType() {
    return contentType;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // For an empty file the read loop ends at once, so nothing is reported and this length is
    // never divided by.
    long fileLength = file.length();
    byte[] buffer = new byte[1024];
    FileInputStream in = new FileInputStream(file);
    long uploaded = 0;
    try {
      int read;
      while ((read = in.read(buffer)) != -1) {

        uploaded += read;
        sink.write(buffer, 0, read);
        // Example: for a 4096-byte file, the first 1024-byte chunk gives 1024 / 4096 * 100 = 25.
        int progress = (int) ((float) uploaded / (float) fileLength * 100);
        // Inside the 200 ms window, only a chunk reaching 100 percent is let through, so the final
        // report is never dropped.
        if (lastupdateTime + 200 > System.currentTimeMillis()) {
          if (progress < 100) continue;
        }
        lastupdateTime=System.currentTimeMillis();
        Log.i("ProgressRequestBody", "Upload progress:"+progress);
        if (listener != null) {
          listener.transferred(uploaded, progress);
        }
      }
    } finally {
      in.close();
    }
    count++;
  }
}
