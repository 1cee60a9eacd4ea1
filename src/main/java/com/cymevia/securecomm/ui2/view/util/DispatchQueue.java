package com.cymevia.securecomm.ui2.view.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A named background thread with its own Looper. Runnables posted to it run one after another on
 * that thread, in post order (delayed ones when their time comes).
 */
public class DispatchQueue extends Thread {

    private volatile Handler handler = null;
    private final CountDownLatch syncLatch = new CountDownLatch(1);

    public DispatchQueue(final String threadName) {
        setName(threadName);
        start();
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    /**
     * Runs the runnable on this queue's thread after delay ms (at once for 0 or less). Waits until
     * the thread's Looper is ready before posting.
     */
    public void postRunnable(Runnable runnable, long delay) {
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (delay <= 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Removes a runnable that was posted and has not run yet.
     */
    public void cancelRunnable(Runnable runnable) {
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(runnable);
    }

    /**
     * Drops every runnable and message still waiting in this queue.
     */
    public void cleanupQueue() {
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        syncLatch.countDown();
        Looper.loop();
    }
}
