/*
 * Stand-in for ypresto android-transcoder's net.ypresto.androidtranscoder.MediaTranscoder (the app's calls match
 * a modified fork; not served). A transcoder is a media engine (MediaCodec decode/encode), which is not rebuilt:
 * this plain stand-in copies the input video to the output unchanged on a background executor, ignoring the
 * MediaFormatStrategy, and reports progress, completion, cancellation or failure to the Listener on the main
 * thread. Cancelling the returned Future stops the copy and deletes the partial output.
 */
package net.ypresto.androidtranscoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTranscoder {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private static volatile MediaTranscoder instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "MediaTranscoder");
        t.setDaemon(true);
        return t;
    });

    public interface Listener {
        /** progress runs from 0 to 1. */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (instance == null) {
            synchronized (MediaTranscoder.class) {
                if (instance == null) {
                    instance = new MediaTranscoder();
                }
            }
        }
        return instance;
    }

    /** Transcodes the video read from inFileDescriptor (whose path is inPath) to outPath. */
    public Future<Void> transcodeVideo(Context context, final FileDescriptor inFileDescriptor, final String inPath,
                                       final String outPath, MediaFormatStrategy outFormatStrategy,
                                       final Listener listener) {
        final long length = inPath == null ? -1 : new File(inPath).length();
        // The descriptor belongs to the caller, so the stream reading it leaves it open.
        return start(() -> new FilterInputStream(new FileInputStream(inFileDescriptor)) {
            @Override
            public void close() {
                // Left open for its owner.
            }
        }, length, outPath, listener);
    }

    /** Transcodes the video in inFile to outPath. */
    public Future<Void> transcodeVideo(Context context, final File inFile, final String outPath,
                                       MediaFormatStrategy outFormatStrategy, final Listener listener) {
        return start(() -> new FileInputStream(inFile), inFile.length(), outPath, listener);
    }

    private interface InputOpener {
        InputStream open() throws IOException;
    }

    private Future<Void> start(final InputOpener opener, final long length, final String outPath,
                               final Listener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return executor.submit(() -> {
            try {
                copy(opener, length, outPath, mainHandler, listener);
                mainHandler.post(listener::onTranscodeCompleted);
            } catch (InterruptedException | InterruptedIOException e) {
                new File(outPath).delete();
                mainHandler.post(listener::onTranscodeCanceled);
            } catch (Exception e) {
                new File(outPath).delete();
                if (Thread.currentThread().isInterrupted()) {
                    mainHandler.post(listener::onTranscodeCanceled);
                } else {
                    mainHandler.post(() -> listener.onTranscodeFailed(e));
                }
            }
            return null;
        });
    }

    private static void copy(InputOpener opener, long length, String outPath, Handler mainHandler,
                             Listener listener) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        long lastReport = 0;
        try (InputStream in = opener.open(); OutputStream out = new FileOutputStream(outPath)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Transcode canceled");
                }
                out.write(buffer, 0, n);
                copied += n;
                long now = System.currentTimeMillis();
                if (length > 0 && now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    final double progress = Math.min(1.0, (double) copied / length);
                    mainHandler.post(() -> listener.onTranscodeProgress(progress));
                }
            }
            out.flush();
        }
        mainHandler.post(() -> listener.onTranscodeProgress(1.0));
    }
}
