/*
 * Static helpers that report whether every permission in an array is granted, request a set of
 * permissions from an activity, and test the two contacts-related permissions together.
 */
package com.cymevia.securecomm.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionUtil {

    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * Returns true only when each entry is granted, so an empty array gives true; a single denial
     * makes the result false.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        ArrayList<String> deniedList = new ArrayList<>();
        boolean isAllGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            int code = PermissionChecker.checkSelfPermission(activity, permissions[i]);
            if (code != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
                isAllGranted = false;
            }
        }
        return isAllGranted;
    }

    /**
     * Same check as the Activity overload, for callers that hold only a Context.
     */
    public static boolean checkPermission(Context context, String[] permissions) {
        ArrayList<String> deniedList = new ArrayList<>();
        boolean isAllGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            int code = PermissionChecker.checkSelfPermission(context, permissions[i]);
            if (code != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
                isAllGranted = false;
            }
        }
        return isAllGranted;
    }

    /**
     * Logs each permission, then asks the system; the outcome is delivered to the activity's
     * permission result callback with this requestCode.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode) {
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "Ask Permission:" + permissions[i]);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean checkContactPermission(Context context) {
        // Both READ_CONTACTS and GET_ACCOUNTS must be granted for true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }
}
