/*
 * Estimates how far the device clock is from network time and corrects reads by that offset.
 * syncTime queries one NTP server, computes local minus server time and stores it through
 * PreferenceUtil; getTime subtracts that stored value from the local clock. The singleton starts a
 * background HandlerThread when it is created. startSyncTime tries the first server, and on
 * failure schedules syncTimeRunnable, which tries every server in order and reposts itself every 5
 * seconds until one answers. stopSyncTime removes queued retries.
 */
package com.cymevia.securecomm.ui.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class SyncTimeUtil {
    public final static String TAG = SyncTimeUtil.class.getSimpleName();

    /**
     * These constants are longs, so ONE_MONTH_MILLIS (2,592,000,000) is computed without
     * overflowing int.
     */
    public final static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    public final static long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    public final static long ONE_MINUTE_MILLIS = 60 * 1000;
    public final static long ONE_MONTH_MILLIS = ONE_DAY_MILLIS * 30;

    private static SyncTimeUtil instance;

    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;

    /**
     * Tried in array order; syncTime picks one by index.
     */
    private static String[] TIME_SERVERS = {
            "time.apple.com",
            "time.google.com",
            "time1.facebook.com",
            "time2.facebook.com",
            "time.cloudflare.com"
    };

    /**
     * Written on the background thread by each attempt; true after a server answers.
     */
    private boolean syncTimeResult = false;

    /**
     * Tries every server in order and stops at the first success. If all fail, it runs again after
     * ONE_MINUTE_MILLIS / 12 = 5000 ms.
     */
    private Runnable syncTimeRunnable = new Runnable() {

        @Override
        public void run() {
            for (int i = 0; i < TIME_SERVERS.length; i++) {
                syncTimeResult = syncTime(i);
                if (syncTimeResult) {
                    break;
                }
            }

            if (!syncTimeResult) {
                mBackgroundHandler.postDelayed(syncTimeRunnable, ONE_MINUTE_MILLIS / 12);
            }
        }
    };

    private SyncTimeUtil() {
        startHandlerThread();
    }

    /**
     * Created lazily on the first call, and that call also starts the background thread.
     */
    public static SyncTimeUtil getInstance() {
        if (instance == null) {
            instance = new SyncTimeUtil();
        }

        return instance;
    }

    /**
     * The first attempt uses only server 0. On failure, syncTimeRunnable runs after 1000 ms and
     * starts again from server 0.
     */
    public void startSyncTime() {
        mBackgroundHandler.post(() -> {
            syncTimeResult = syncTime(0);
            if (!syncTimeResult) {
                mBackgroundHandler.postDelayed(syncTimeRunnable, 1000);
            }
        });
    }

    /**
     * Removes only queued runs of syncTimeRunnable; the HandlerThread keeps running.
     */
    public void stopSyncTime() {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacks(syncTimeRunnable);
        }
    }

    /**
     * The Handler is bound to the new thread's looper, so posted work runs off the caller's
     * thread. HandlerThread.getLooper waits until that looper is ready.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * An index past the end returns false. A negative index throws inside the try block and also
     * returns false.
     */
    public static boolean syncTime(int ids) {
        if (ids > TIME_SERVERS.length - 1) {
            return false;
        }

        NTPUDPClient client = new NTPUDPClient();
        // 5000 ms timeout per query.
        client.setDefaultTimeout((int) (ONE_MINUTE_MILLIS / 12));
        try {
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVERS[ids]);
            long start = System.currentTimeMillis();
            TimeInfo timeInfo = client.getTime(inetAddress);
            long end = System.currentTimeMillis();
            // The midpoint of the local send and receive times stands in for the moment the server
            // stamped its reply. With start 1000, end 1200 and server time 1050, the midpoint is
            // 1100 and the offset is 50.
            long median = (start + end) / 2;
            long timeDiff = median - timeInfo.getMessage().getTransmitTimeStamp().getTime();
            PreferenceUtil.getInstance().setTimeDiff(timeDiff);

            Log.d(TAG, "SyncTime" + "[" + ids + "]:" + start + " - " + timeInfo.getMessage().getTransmitTimeStamp().getTime() + " = " + timeDiff + " x " + end);
            return true;
        } catch (UnknownHostException e) {
            Log.d(TAG, "SyncTime unknown host");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "SyncTime error: " + e.toString());
            return false;
        } finally {
            // Closes the socket on every path, including failures.
            client.close();
        }
    }

    /**
     * A positive stored offset means the device clock is ahead. With an offset of 50, the result
     * is 50 ms earlier than the local clock.
     */
    public static long getTime() {
        return System.currentTimeMillis() - PreferenceUtil.getInstance().getTimeDiff();
    }
}
