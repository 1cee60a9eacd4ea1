/*
 * Runs, delays and cancels runnables through the shared SecureCommApplication.applicationHandler,
 * and converts dp to pixels.
 */
package com.cymevia.securecomm.ui2.view.util;

import com.cymevia.securecomm.SecureCommApplication;

public class AndroidUtilities {
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Non-zero delays, in milliseconds, go through postDelayed.
        if (delay == 0) {
            SecureCommApplication.applicationHandler.post(runnable);
        } else {
            SecureCommApplication.applicationHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Removes only pending posts of this same Runnable instance; one that is already running
        // is not stopped.
        SecureCommApplication.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * dp to whole pixels with the application's display density, rounded up; 0 stays 0.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        float density = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
        // Example: 10 dp at density 2.75 is 27.5, rounded up to 28.
        return (int) Math.ceil(density * value);
    }
}
