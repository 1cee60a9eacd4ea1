/*
 * Logs each uncaught exception's full stack trace through the app Log, then hands the exception to
 * the handler that was the default when this object was built, so normal crash handling still
 * follows. The static writeToFile appends one timestamped line per call to a per-day file under
 * LetsTalkLog/PROD on external storage. It is synchronized so concurrent callers do not interleave
 * their use of the shared static writer.
 */
package com.cymevia.securecomm.ui.handler;

import android.os.Environment;

import com.cymevia.securecomm.ui.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SeccomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyy_MM_dd");
    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyy_MM_dd_HH:mm:ss");

    private static FileWriter fileWrite;
    private static String currentPath = "";

    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Captures the handler that is the default at this moment, which uncaughtException later
     * forwards to.
     */
    public SeccomExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // 寫進log
        Log.e("E", "CRASH:" + stacktrace);
        // use default handler to react
        defaultUEH.uncaughtException(t, e);
    }

    public static synchronized void writeToFile(String level, String TAG, String msg) {

        long currentTime = System.currentTimeMillis();
        // This is the day-stamped file name. When it differs from currentPath, a new day has begun
        // and any open writer is closed first.
        String path = "log_" + dateFormat.format(new Date(currentTime));

        if (!path.equals(currentPath) && null != fileWrite) { // 新的一天
            try { // 清除filewrite資料
                fileWrite.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            fileWrite = null;
        }

        if (null == fileWrite) {

            File dir = new File(Environment.getExternalStorageDirectory(), "LetsTalkLog");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File prodDir = new File(dir, "PROD");
            if (!prodDir.exists()) {
                prodDir.mkdirs();
            }

            // The file is created if missing and then opened in append mode, so lines written by
            // earlier calls on the same day are kept.
            File file = new File(prodDir, "log_" + dateFormat.format(new Date(currentTime)));
            currentPath = "log_" + dateFormat.format(new Date(currentTime));
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                fileWrite = new FileWriter(file, true);
                // Each line is the timestamp, a space, level/TAG:msg and a newline. The writer is
                // closed and cleared right after writing, so every call reopens the file. The
                // finally block closes the writer if the write failed midway.
                String logLine = dateFormat2.format(new Date(currentTime)) + " " + level + "/" + TAG + ":" + msg + "\n";
                fileWrite.write(logLine);
                fileWrite.close();
                fileWrite = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fileWrite) {
                    try {
                        fileWrite.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    fileWrite = null;
                }
            }
        }
    }
}
