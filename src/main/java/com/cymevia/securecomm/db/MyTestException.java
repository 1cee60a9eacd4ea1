/*
 * Checked exception that hands its message to Log.i only; getMessage() returns null.
 */
package com.cymevia.securecomm.db;

import com.cymevia.securecomm.ui.util.Log;

public class MyTestException extends Exception {

    private static String TAG = MyTestException.class.getSimpleName();
    public MyTestException(String msg) {
        Log.i(TAG, msg);
    }
}
