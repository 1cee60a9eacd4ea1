/*
 * Stand-in for React Native's com.facebook.react.bridge.UiThreadUtil (React Native is not served in a fitting
 * form). Runs a task on the main (UI) thread: at once when already there, else posted to the main looper.
 */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private static Handler mainHandler;

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnUiThread(Runnable runnable) {
        if (isOnUiThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
