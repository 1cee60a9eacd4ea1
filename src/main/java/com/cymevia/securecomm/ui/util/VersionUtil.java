/*
 * Returns the device's Android SDK level as a decimal string.
 */
package com.cymevia.securecomm.ui.util;

import android.os.Build;

public class VersionUtil {

    public static String getBuildRelease() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
