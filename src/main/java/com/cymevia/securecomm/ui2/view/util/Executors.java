package com.cymevia.securecomm.ui2.view.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pools for AsyncTask.executeOnExecutor and other background work: one general pool
 * (image decoding and thumbnails), one for file downloads and one for sticker downloads, so that a
 * burst of downloads does not hold up image loading.
 */
public class Executors {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int DOWNLOAD_POOL_SIZE = 3;
    private static final int STICKER_POOL_SIZE = 2;
    private static final int KEEP_ALIVE_SECONDS = 30;

    private static volatile Executor instance;
    private static volatile Executor downloadInstance;
    private static volatile Executor stickerInstance;

    public static Executor getInstance() {
        if (instance == null) {
            synchronized (Executors.class) {
                if (instance == null) {
                    instance = newPool("executor", CORE_POOL_SIZE, MAXIMUM_POOL_SIZE);
                }
            }
        }
        return instance;
    }

    public static Executor getDownloadInstance() {
        if (downloadInstance == null) {
            synchronized (Executors.class) {
                if (downloadInstance == null) {
                    downloadInstance = newPool("download", DOWNLOAD_POOL_SIZE, DOWNLOAD_POOL_SIZE);
                }
            }
        }
        return downloadInstance;
    }

    public static Executor getStickerInstance() {
        if (stickerInstance == null) {
            synchronized (Executors.class) {
                if (stickerInstance == null) {
                    stickerInstance = newPool("sticker", STICKER_POOL_SIZE, STICKER_POOL_SIZE);
                }
            }
        }
        return stickerInstance;
    }

    /**
     * An unbounded queue keeps the pool at its core size, so core threads are allowed to time out
     * and the pool empties when idle.
     */
    private static ThreadPoolExecutor newPool(final String name, int coreSize, int maxSize) {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + " #" + count.getAndIncrement());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
